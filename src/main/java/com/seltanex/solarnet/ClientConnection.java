/*
 * Runs one client session on the server: it either reads a login over the raw streams or takes
 * over a session a carrier connection has already logged in, then multiplexes several
 * sub-protocols over the inherited SecureProtocol `client` until the stream ends. Inner handler
 * classes, registered in setUpSecureProtocol, answer each protocol using the shared organization,
 * account, unit, messageBoard and arrowBoard fields, which setAccount, setCurrentOrganization and
 * setCurrentUnit switch. Slow work goes to SolarNetServer thread pools. The connection also
 * listens to its organization, unit and libraries and forwards their events, and dispose removes
 * all of those registrations.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.its.ExecutionRecord;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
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
import com.seltanex.protocols.solarnetcontrol.MsgConnectionlessProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgDebugUnit;
import com.seltanex.protocols.solarnetcontrol.MsgFont;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgRequestReconnect;
import com.seltanex.protocols.solarnetcontrol.MsgSetUnitRestrictionList;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import java.io.IOException;
import java.util.Arrays;
import com.mongodb.ReadPreference;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnit;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUserMessageSlotPrefs;
import java.util.regex.Pattern;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;
import com.seltanex.formats.Annotation;
import com.seltanex.its.DBDopplerRadarRecord;
import com.seltanex.its.DBSidefireRadarRecord;
import com.seltanex.its.DBTrafficServiceRecord;
import com.seltanex.its.DBTravelTimeRecord;
import com.seltanex.its.PhysicalSensor;
import com.seltanex.its.PhysicalSensorSource;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.its.VirtualSensor;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioSnapshot;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSensorRecords;
import com.seltanex.protocols.solarnetcontrol.MsgUnitDisplayRecord;
import java.util.Collections;
import java.util.List;
import com.seltanex.its.ArchivedSensorMetadata;
import com.seltanex.protocols.solarnetcontrol.MsgRadarSensorProxy;
import com.seltanex.protocols.solarnetcontrol.MsgReportConnectedness;
import com.seltanex.protocols.solarnetcontrol.MsgReportConnectedness.ConnectionReport;
import com.seltanex.protocols.solarnetcontrol.MsgReportDisplayHistory;
import com.seltanex.protocols.solarnetcontrol.MsgReportDisplayHistory.MessageReport;
import com.seltanex.protocols.solarnetcontrol.MsgReportSensorPerformance;
import com.seltanex.protocols.solarnetcontrol.MsgReportSensorPerformance.SensorReport;
import com.seltanex.protocols.solarnetcontrol.MsgSensorArchive;
import com.seltanex.protocols.solarnetcontrol.MsgSmartZoneDemo;
import com.seltanex.protocols.solarnetcontrol.MsgSolarTrakUnitData;
import com.seltanex.util.Fence;
import java.net.URL;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionProtocolStats;
import java.util.Calendar;
import org.bson.Document;
import com.seltanex.protocols.info.InfoCompactConfigurationPacket;
import com.seltanex.protocols.info.InfoCompactConfigurationQueryPacket;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoFontListRequestPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionRequestPacket;
import com.seltanex.protocols.info.InfoFontsDigestRequestPacket;
import com.seltanex.protocols.info.InfoGetFontPacket;
import com.seltanex.protocols.info.InfoGetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoGetTimePacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetSecretPacket;
import com.seltanex.protocols.info.InfoSetSolarPanelOrientationPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecordsMonitoring;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.protocols.solarnetcontrol.MsgUnitFeatures;
import com.seltanex.protocols.solarnetcontrol.MsgUnitIsSmartZoneSensor;
import com.seltanex.protocols.solarnetcontrol.MsgUnitSensorDebug;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.util.GpsPosition;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.TimeZone;
import com.seltanex.formats.Sequence;
import com.seltanex.protocols.displaydriver.CapabilitiesQueryPacket;
import com.seltanex.protocols.displaydriver.DisplayIntensityQueryPacket;
import com.seltanex.protocols.displaydriver.EverythingWorkingPerfectlyPacket;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.PixelFailureReportRequestPacket;
import com.seltanex.protocols.displaydriver.SequenceQueryPacket;
import com.seltanex.protocols.displaydriver.SetTestModePacket;
import com.seltanex.protocols.displaydriver.TestModulePacket;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoConfigurationNotificationPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataRequestPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoEmsDataLogRequestPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoHistoricalBatteryVoltageRequestPacket;
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoRebootPacket;
import com.seltanex.protocols.info.InfoSensorLogRequestPacket;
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
import com.seltanex.util.SignPanelDescription;
import com.seltanex.gui.TR;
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
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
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
import com.seltanex.protocols.arrowboard.ArrowBoardPacketHandler;
import com.seltanex.protocols.arrowboard.MsgArrowBoardError;
import com.seltanex.protocols.arrowboard.MsgIntensityControl;
import com.seltanex.protocols.arrowboard.MsgPattern;
import com.seltanex.protocols.solarnetcontrol.MsgLostPower;
import com.seltanex.util.ArrowBoardPatterns;
import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.net.Connection;
import com.seltanex.net.VpnConnectionManager;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import java.io.DataOutputStream;

/**
 * One instance per client session and also its reading thread. It inherits from RemoteConnection
 * the fields client, connection, unit, messageBoard, arrowBoard, solarCommSensor, displayDriver,
 * infoDaemon, solarnetControlChannel, loggingTag and gson used throughout, and it overrides the
 * unit listener callbacks further down so that unit events reach the client.
 */
public class ClientConnection extends RemoteConnection {

    /**
     * Registered on the control protocol with no overrides, so every control packet gets
     * ControlPacketHandler's own handling.
     */
    class MyControlChannel extends ControlPacketHandler {

    }
    /**
     * One proxy per session. The radarSensorProxy control message drives it, and dispose closes
     * whatever it still has open.
     */
    private final RadarSensorProxy radarProxy = new RadarSensorProxy();
    private final static String LOG_ID = "CLIENT_CONNECTION";
    
    /**
     * Built anew in setUpSecureProtocol. This object is the listener added to the account,
     * organization and reference libraries, so every removal must pass this same reference.
     */
    protected SolarNetLibrarian solarnetLibrarianProtocol;

    /**
     * Set by doLogin or by the carrier constructors before run starts dispatching packets.
     * Handlers dereference organization and account without null checks.
     */
    Organization organization; // the organization to which we are connected
    UserAccount account; // the account that we used to authorize our connection

    /**
     * True for the two carrier constructors. run then skips the login handshake and goes straight
     * to initCarrierConnection.
     */
    private final boolean carrierConnection;

    /**
     * Same object as the inherited displayDriver, kept here with its concrete type.
     */
    private MyDisplayDriver myDisplayDriver;
    
    /**
     * Set only by the carrier constructors and null for sessions that went through doLogin.
     * setCurrentOrganization and unitInfoChanged check it for null; the authenticate handler calls
     * it directly.
     */
    private ClientCarrierConnection clientCarrierConnection;

    /**
     * Unit to open first on a carrier session. initCarrierConnection consumes it and sets it back
     * to null.
     */
    private Asset startUnit = null;
    
    /**
     * Set by commandPacket when the client asks the unit for its logs. debugLogs forwards the
     * unit's debug logs only after this is true, and nothing resets it during the session.
     */
    private boolean wantsDebuggingLogsFromUnit = false;
    
    /**
     * Gates the forwarding in nowPlaying and operationalStatus. It is volatile because the
     * handlers that set it and the unit callbacks that read it run on different threads.
     */
    private volatile boolean wantsDisplayNotifications = false;

    /**
     * getOrganizationList puts this connection in the map and dispose removes it, each under the
     * map's own lock. IdentityHashMap compares keys by reference, so a connection appears at most
     * once.
     */
    public IdentityHashMap<ClientConnection, String> organizationsListeners = new IdentityHashMap<>();
    
    /**
     * Turns on extra Log.info output in a few handlers and in the radar proxy.
     */
    public volatile boolean debug = false;
    /**
     * Start time requested by sensorLogRequestPacket, where -1 means no request is pending. Each
     * sensorLogs callback answers one request and then resets it to -1.
     */
    public volatile long wantSensorLogs = -1;

    // Constructor for ConnectionManagerConnection connections; the login and
    // the secure protocol setup happen later in run().
    public ClientConnection(Reconnector reconnector, ConnectionManagerConnection managerConnection) {
        super(reconnector);

        // The transport that run reads the login from before SecureProtocol takes it over.
        connection = managerConnection;
        carrierConnection = false;
    }

    // Constructor for ClientCarrierConnection connections, where the carrier
    // connection has already done the login.
    public ClientConnection(Reconnector reconnector, ClientCarrierConnection clientCarrierConnection2, Organization org,
            UserAccount acct, Asset startUnit) {
        // Carrier sessions arrive already authenticated, so organization and account come from the
        // caller.
        super(reconnector);

        carrierConnection = true;
        clientCarrierConnection = clientCarrierConnection2;
        // The protocols have to be built here, because run calls setUpSecureProtocol only for the
        // login path.
        setUpSecureProtocol();

        organization = org;
        account = acct;

        this.startUnit = startUnit;
    }

    /**
     * Takes a SecureProtocol already built by the caller instead of a Reconnector. Otherwise it
     * sets the same carrier state as the constructor above, and it also sets a logging tag.
     */
    public ClientConnection(SecureProtocol client, ClientCarrierConnection clientCarrierConnection2, Organization org,
            UserAccount acct, Asset startUnit) {
        super(client);

        // The tag is the organization name plus the unit name, or "[null]" when there is no start
        // unit. warn and error put it at the start of every log line.
        loggingTag = org.name + "." + (startUnit != null ? startUnit.getName() : "[null]");
        carrierConnection = true;
        clientCarrierConnection = clientCarrierConnection2;
        setUpSecureProtocol();

        organization = org;
        account = acct;

        this.startUnit = startUnit;
        
        if (debug && startUnit != null)
            Log.info(LOG_ID, "ClientConnection(p, ccc, %s, %s, %s)", org.name, acct.username, startUnit.getLoggingID());
    }

    /**
     * Thread body. It finishes the login or adopts the carrier session, names the thread, and then
     * hands control to client.run, which reads packets and dispatches them to the registered
     * handlers until the stream ends. The outer finally makes sure dispose runs however the
     * session ends.
     */
    @Override
    public void run() {
        
        try {
            // Carrier connections are already logged in
            if (carrierConnection) {
                initCarrierConnection();
            } else {
                // on the other hand normal connections need to do login and all that
                InputStream in = connection.getInputStream();        
                OutputStream out = connection.getOutputStream();
            
                // doLogin has already sent its failure reply. Returning here still goes through
                // the outer finally, so dispose runs.
                if (doLogin(in, out) == false) {
                    return;
                }
    
                // The handlers have to exist before connect so that the first incoming packets
                // find them. Carrier sessions did this step in their constructor.
                setUpSecureProtocol();
                client.connect(connection, in, out, -1, false);
            }
    
            // if we are the main thread rename ourselves to something more informative
            // than the default "Thread-#"
            if (Thread.currentThread() == this) {
                // The rename applies only when this object is the running thread. If run is called
                // from another thread, that thread keeps its own name.
                if (unit != null) {
                    super.setName("ClinetConnection-" + unit.getLoggingID());
                } else {
                    super.setName("ClientConnection");
                }
            }
    
            // Reading packets and responding to them is this threads main job
            try {
                // Blocks for the rest of the session while packets are read and dispatched to the
                // handlers on this thread.
                client.run();
            } catch (Exception ex) {
                // A failure in the read loop is logged as a warning, and the session then ends
                // through the finally blocks.
                warn(ex);
            } finally {
                client.dispose();
            }
        } finally {
            // Always runs, even after a failed login, so listener removal never depends on how the
            // session ended.
            dispose();
        }
    }

    /**
     * Removes every registration the session made: the organization, unit or board listeners, the
     * librarian on the account, organization and reference libraries, the organization-list and
     * execution-record registrations, and the radar proxy. Each step has its own try, so one
     * failing removal does not skip the others.
     */
    public void dispose() {
        try {
            client.dispose();
        } catch (Exception | Error ex) {
            error(ex);
        }
        
        try {
            if (organization != null) {
                organization.removeListener(this);
            }
        } catch (Exception | Error ex) {
            error(ex);
        }
        
        try {
            // setCurrentUnit always sets unit together with messageBoard or arrowBoard. The other
            // two branches therefore only log and clean up a state in which unit was cleared while
            // a board stayed set.
            if (unit != null) {
                unit.removeListener(this);
            } else if (arrowBoard != null) {
                Log.error(LOG_ID, "%s somehow unit is null but arrowBoard is not!", loggingTag);
                arrowBoard.removeListener(this);
            } else if (messageBoard != null) {
                Log.error(LOG_ID, "%s somehow unit is null but messageBoard is not!", loggingTag);
                messageBoard.removeListener(this);
            }
        } catch (Exception | Error ex) {
            error(ex);
        }
        
        try {
            // The librarian joins libraries through list requests, so removal is tried on each
            // library it may have joined.
            if (account != null && account.library != null)
                account.library.removeListener(solarnetLibrarianProtocol);
        } catch (Exception | Error ex) {
            error(ex);
        }
        
        try {
            if (organization != null && organization.library != null)
                organization.library.removeListener(solarnetLibrarianProtocol);
        } catch (Exception | Error ex) {
            error(ex);
        }
        
        try {
            synchronized (organizationsListeners) {
                organizationsListeners.remove(this);
            }
        } catch (Exception | Error ex) {
            error(ex);
        }
        
        try {
            // Undoes the addListener done when the client lists the Reference library.
            SolarNetServer.referenceLibrary.removeListener(solarnetLibrarianProtocol);
        } catch (Exception | Error ex) {
            error(ex);
        }
        
        try {
            // Removes the entry added by addClientToExecutionRecordsMonitoring, under the same
            // lock used to add it.
            synchronized (SolarNetServer.executionRecordsMonitoringClients) {
                SolarNetServer.executionRecordsMonitoringClients.remove(this);
            }
        } catch (Exception | Error ex) {
            error(ex);
        }
        
        try {
            // Closes any proxy link left open when the client disconnects without tearing it down.
            radarProxy.dispose();
        } catch (Exception | Error ex) {
            error(ex);
        }
        
    }

    /**
     * Called from run for carrier sessions. Without a start unit, the session listens to the whole
     * organization and gets its latest execution record. With one, it opens that unit without a
     * success response and then clears startUnit.
     */
    public void initCarrierConnection() {
        if (startUnit == null) {
            organization.addListener(this);
            sendInitialGeneralData();
        } else {
            setCurrentUnit(startUnit, false);
            startUnit = null;
        }
    }

    /**
     * Gives a new organization-level client the latest SmartZone execution record, if the
     * organization has one.
     */
    private void sendInitialGeneralData() {
        // send the most recent smartzone data
        ExecutionRecord status = organization.getMostRecentSmartZoneExecutionRecord();
        if (status != null) {
            sendSmartZoneExecutionRecord(status);
        }
    }

    /**
     * Creates each sub-protocol on the shared client with the channel number passed to its
     * constructor, attaches the inner handler that answers it, and installs it on client. The
     * display driver and the scheduler are installed as board 0, which matches the boardIndex 0
     * given to MyDisplayDriver and MyScheduler. solarnetLibrarianProtocol is replaced on every
     * call, so this should run once per session, before any library listener is added.
     */
    private void setUpSecureProtocol() {
        client.setLogTag("client: ");

        SolarNetControlProtocol solarnetControl = new SolarNetControlProtocol(client, 4);
        solarnetControlChannel = new MySolarNetControlChannel();
        solarnetControl.addListener(solarnetControlChannel);
        client.setSolarNetControlProtocol(solarnetControl);

        // Control packets get MyControlChannel, which adds nothing to the base handler.
        ControlProtocol controlProtocol = new ControlProtocol(client, 0);
        MyControlChannel controlChannel = new MyControlChannel();
        controlProtocol.addListener(controlChannel);
        client.setControlProtocol(controlProtocol);

        // infoDaemon is the inherited field, which keeps this handler reachable outside this
        // method.
        EmbededInfoProtocol infoProtocol = new EmbededInfoProtocol(client, 1);
        infoDaemon = new MyInfoDaemon();
        infoProtocol.addListener(infoDaemon);
        client.setInfoProtocol(infoProtocol);

        // This librarian serves the unit's own message libraries through MyLibrarian.
        EmbededLibrarianProtocol librarianProtocol = new EmbededLibrarianProtocol(client, 2);
        MyLibrarian librarian = new MyLibrarian();
        librarianProtocol.addListener(librarian);
        client.setLibrarianProtocol(librarianProtocol);

        // Events packets go to MySourceDaemon, which acts on only two notification requests.
        EmbededSourceProtocol sourceProtocol = new EmbededSourceProtocol(client, 3);
        MySourceDaemon sourceDaemon = new MySourceDaemon();
        sourceProtocol.addListener(sourceDaemon);
        client.setSourceProtocol(sourceProtocol);

        // The display driver for board 0, bound to the same index passed to MyDisplayDriver.
        EmbededDisplayDriverProtocol displayDriverProtocol = new EmbededDisplayDriverProtocol(client, 16);
        displayDriver = myDisplayDriver = new MyDisplayDriver(0);
        displayDriverProtocol.addListener(displayDriver);
        client.setDisplayDriverProtocol(displayDriverProtocol, 0);

        // The scheduler handler is passed to the protocol's constructor instead of being added
        // with addListener.
        MyScheduler scheduler = new MyScheduler(0);
        EmbededSchedulerProtocol schedulerProtocol = new EmbededSchedulerProtocol(client, 32, scheduler);
        client.setSchedulerProtocol(schedulerProtocol, 0);

        // A second librarian protocol serves the server-side Reference and working libraries
        // through SolarNetLibrarian. It is kept apart from the unit librarian above by its own
        // channel number.
        EmbededLibrarianProtocol solarnetLibraryProtocol = new EmbededLibrarianProtocol(client, 5);
        solarnetLibrarianProtocol = new SolarNetLibrarian();
        solarnetLibraryProtocol.addListener(solarnetLibrarianProtocol);
        client.setSolarNetLibrarianProtocol(solarnetLibraryProtocol);

        // The arrow board protocol takes no channel number, and its handler is attached after
        // installation.
        ArrowBoardProtocol arrowBoardProtocol = new ArrowBoardProtocol(client);
        client.setArrowBoardProtocol(arrowBoardProtocol);
        arrowBoardProtocol.addListener(new MyArrowBoardHandler());
    }

    /**
     * Runs the plain handshake. It reads one MsgLogin as a long UTF JSON string, checks the
     * organization and then the credentials, and writes one MsgLoginResponse. It returns true when
     * the session may continue, and on success organization and account are set. The 30 second
     * read timeout bounds the wait for the login and is cleared after the reply, so the packet
     * loop that follows has no timeout.
     */
    private boolean doLogin(InputStream in, OutputStream out) {

        // One response object serves every outcome; only the fields set along the way differ.
        MsgLoginResponse response = new MsgLoginResponse();

        try {
            connection.setSoTimeout(30000);
            
            // read the login packet
            String json = FileUtils.readLongUTF(in);
            // Any parse failure lands in the generic catch below and is reported back as an
            // internal error.
            MsgLogin login = gson.fromJson(json, MsgLogin.class);

            // If we can't find the organization reply with a failure message
            Organization org = SolarNetServer.getOrganizationByName(login.organization);
            // An unknown organization name is echoed back in the explanation, and the method
            // returns false.
            if (org == null) {
                response.success = false;
                response.explanation = "No such organization as \"" + login.organization + "\"";
                FileUtils.writeLongUTF(out, gson.toJson(response));
                out.flush();
                return false;
            }

            // With the organization we can authenticate, if that fails send
            // back an error
            UserAccount acct = org.authenticate(login.username, login.password);
            // authenticate returns null for either a bad username or a bad password, and the reply
            // does not say which.
            if (acct == null) {
                response.success = false;
                response.explanation = "Bad username or password";
                FileUtils.writeLongUTF(out, gson.toJson(response));
                out.flush();
                return false;
            }

            // We are authenticated, we can continue on, but for now save our
            // credentials in the connection object
            organization = org;
            account = acct;

            // Let the client know it is OK to continue, this includes sending
            // them back their account details.
            response.success = true;
            // On success the reply carries the account details, the enterprise flag, the
            // organization ID and the highest protocol version SecureProtocol supports.
            response.account = acct.getAccountMessage();
            response.enterprise = org.enterprise;
            response.organizationID = org.id.toString();
            response.protocolVersion = SecureProtocol.getMaxProtocolVersion();
            FileUtils.writeLongUTF(out, gson.toJson(response));
            out.flush();

            // Cleared only on success. The packet loop later reads from this same connection.
            connection.clearSoTimeout();
        } catch (SSLException e) {
            // SSL exceptions are ignored
        } catch (SocketTimeoutException ex) {
            // A client that sends no login within 30000 ms gets no reply, and its connection is
            // closed here.
            Log.warn(LOG_ID, "Failed to authenticate %s", connection.getHostName());
            connection.close();
            return false;
        } catch (Exception ex) {
            // Any other failure, such as malformed JSON, is reported back with the exception text
            // before returning false. A failure while reporting it is only printed.
            try {
                response.success = false;
                response.explanation = "Internal Error: " + ex;
                FileUtils.writeLongUTF(out, gson.toJson(response));
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Switches the session to another account and that account's organization. With no unit open,
     * the organization listener moves to the new organization. With a unit open, organization
     * listeners are left as they are.
     */
    public void setAccount(UserAccount newAccount) {
        Organization new_org = newAccount.organization;

        // without a unit this connection listens to the organization
        if (unit == null) {
            // Without a unit the connection receives organization-level events, so the
            // registration has to follow the switch.
            organization.removeListener(this);
            new_org.addListener(this);
        }

        // stop listening to the old account's library
        if (account != null) {
            // The librarian stops hearing the old account's library. A later list request adds it
            // to the current working library.
            account.library.removeListener(solarnetLibrarianProtocol);
        }

        // set the new values
        organization = new_org;
        account = newAccount;
    }

    /**
     * Answers SolarNet control messages. Each method reads the enclosing connection's
     * organization, account and unit and replies through sendResponse, sendNoPermissionResponse or
     * sendSolarnetControlMessage. Account flags gate most operations, and canCreateOrganizations
     * is what grants access across organizations.
     */
    class MySolarNetControlChannel extends SolarNetControlPacketHandler {
        @Override
        public void unitStatus(MsgUnitStatus msg) {
            // Answered only while a unit is open. Otherwise the request is logged and the client
            // gets no reply.
            if (unit != null) {
                try {
                    client.solarnetControlProtocol.sendMessage(unit.getUnitStatus());
                } catch (Exception | Error ex) {
                    Log.error(LOG_ID, loggingTag + ": ", ex);
                }
            } else {
                Log.error(LOG_ID, "%s attempt to request the unit status of a null unit!", loggingTag);
            }
        }

        @Override
        public void authenticate(MsgAuthenticate msg) {
            // reAuthenticate returns an empty string on success and an explanation otherwise. The
            // reply carries that text together with the account as it stands after the call.
            String reply = clientCarrierConnection.reAuthenticate(msg.organization, msg.username, msg.password);
            sendResponse("".equals(reply), reply, account.getAccountMessage());
        }

        @Override
        public void getLogs(MsgGetLogs msg) {
            // Needs canConfigureUnit. It queries the organization's log for the named user and tag
            // over the last msg.window milliseconds. The organization is stripped from each entry,
            // and the reply also maps account IDs to usernames.
            Log.info(LOG_ID, account.username + " requested the logs with the packet " + msg);
            if (account.canConfigureUnit) {
                MsgLogs response = new MsgLogs();

                // The start time is now minus msg.window, so a window of 3600000 covers the last
                // hour. The -1L is passed through to queryLogs as its last argument.
                response.log = new ArrayList<LogEntry>(SolarNetLog.queryLogs(organization, organization.findUserByUsername(msg.username), null, msg.tag, System.currentTimeMillis() - msg.window, -1L));
                response.accounts = new HashMap<>();
                for (LogEntry entry : response.log) {
                    entry.organization = null;
                    // Each account ObjectId is also sent as a string, for clients that read
                    // accountID.
                    entry.accountID = entry.account != null ? entry.account.toString() : null;

                    // Each account that appears is looked up in the current organization, and its
                    // username is added under the string form of its ID. Accounts the organization
                    // doesn't hold are left out of the map.
                    if (!response.accounts.containsKey(entry.account) && entry.account != null) {
                        UserAccount acct = organization.findUserById(entry.account);

                        if (acct != null) {
                            response.accounts.put(entry.account.toString(), acct.username);
                        }
                    }
                }

                sendSolarnetControlMessage(response);
                Log.info(LOG_ID, "        sent " + account.username + " a MsgLogs packet in response with "
                        + response.log.size() + " log entries.");
            } else {
                sendNoPermissionResponse();
            }
        }

        /**
         * Needs canCreateOrganizations. An empty msg.id creates an organization and refuses a name
         * that is already used; any other id updates the organization with that ID. Both paths
         * reply and then push the refreshed organization list.
         */
        @Override
        public void createOrganization(MsgCreateOrganization msg) {

            if (!account.canCreateOrganizations) {
                Log.info(LOG_ID, "%s.%s tried to modify an organization but lacks authority to do it.", organization.name,
                        account.username);
                sendNoPermissionResponse();
                return;
            }

            if (msg.id == null || "".equals(msg.id)) {

                Log.info(LOG_ID, "%s Creating organization %s", account.username, msg.name);

                SolarNetLog.log(organization, account, messageBoard, "solarnet",
                        "Created organization " + msg.name + ", " + msg.comment);

                // check if organization already exists
                for (Organization org : SolarNetServer.organizations.values()) {
                    // An exact, case-sensitive scan over every organization, so names differing
                    // only in case are both allowed.
                    if (org.name.equals(msg.name)) {
                        sendResponse(false, "An organization with the name \"" + msg.name + "\" already exists.");
                        return;
                    }
                }

                // create the organization
                String id = SolarNetServer.createOrganization(msg).id.toString();
                // On success the new organization's ID is sent as the reason.
                // sendOrganizationList(null) then sends the list with no follow-up work.
                sendResponse(true, id);
                sendOrganizationList(null);
            } else {

                SolarNetLog.log(organization, account, messageBoard, "solarnet",
                        "Modified organization " + SolarNetServer.organizations.get(msg.id) + " to " + msg.name + ", "
                                + msg.comment + ", " + (msg.enabled ? "enabled" : "disabled") + ", "
                                + (msg.enterprise ? "enterprise" : "basic"));

                // The organization is looked up by its ID string, the same key form used for
                // organizations throughout this class.
                Organization org = SolarNetServer.organizations.get(msg.id);
                Log.info(LOG_ID, "Updating organization %s from %s to %s", msg.id, org.name, msg.name);
                // update reports whether the change was applied, and the reply follows that
                // result.
                if (org.update(msg)) {
                    sendResponse(true, org.id.toString());
                } else {
                    sendResponse(false, "Unable to modify organization to \"" + msg.name + "\"");
                }
                sendOrganizationList(null);
            }
        }

        @Override
        public void createAccount(MsgCreateAccount msg) {
            // Without canCreateAccounts, a user may only submit their own account, as
            // isSameAccount decides.
            if (!account.canCreateAccounts) {
                if (!account.isSameAccount(msg)) {
                    sendNoPermissionResponse();
                    return;
                }
            }

            // check if user exists in the current organization
            Organization org = organization;

            // Only organization creators may place an account in another organization. For
            // everyone else msg.organization is ignored and the current organization is used.
            if (msg.organization != null && account.canCreateOrganizations) {
                org = SolarNetServer.organizations.get(msg.organization);
            }

            // When creating, a username already present in the target organization is refused.
            if (msg.id == null || "".equals(msg.id)) {
                if (org.findUserByUsername(msg.username) != null) {
                    sendResponse(false, "The account name already exists.");
                    return;
                }
            } else {
                UserAccount acct = org.findUserByUsername(msg.username);
                // An update keeps its own name, but renaming to a name held by a different account
                // is refused.
                if (acct != null && !acct.id.toString().equals(msg.id)) {
                    sendResponse(false, "The account name already exists.");
                    return;
                }
            }

            Log.info(LOG_ID, "creating account %s in organization %s", msg.username, org.name);

            // The log records the old username for an update, or the new account's details for a
            // creation.
            if (msg.id != null && !"".equals(msg.id)) {
                SolarNetLog.log(organization, account, messageBoard, "admin", "Modified user account %s: %s, %s, permissions: %s",
                        org.findUserById(msg.id).username, msg.username, msg.email, msg.getHumanReadablePermissions());
            } else {
                SolarNetLog.log(organization, account, messageBoard, "admin", "Created a user account: %s, %s, permissions: %s",
                        msg.username, msg.email, msg.getHumanReadablePermissions());
            }

            // You can only grant permissions that you have
            // permissions yourself
            msg.canCreateMessages &= account.canCreateMessages;
            // Each flag is ANDed with the caller's own flag. A request with canScheduleMessages
            // true from a caller without it is stored as false, while flags the caller holds pass
            // through as requested.
            msg.canScheduleMessages &= account.canScheduleMessages;
            msg.canConfigureUnit &= account.canConfigureUnit;
            msg.canCreateAccounts &= account.canCreateAccounts;
            msg.canCreateOrganizations &= account.canCreateOrganizations;
            msg.isSuperUser &= account.isSuperUser;

            // create the account
            String id = org.addUser(msg);
            // addUser returns the account ID, which is sent back as the reason.
            sendResponse(true, id);
        }

        /**
         * Creates or edits a unit after permission and input checks. It clears fields the caller
         * may not set, validates connection addresses for non-superusers, keeps an existing
         * SolarComm ID from being erased, resolves the target organization, and refuses
         * organization moves for units that SmartZone scenarios use. It then calls
         * Asset.createOrModify, applies global notifications to new or moved units, and replies
         * with the unit's ID.
         */
        @Override
        public void createUnit(MsgCreateUnit msg) {
            Log.info("CLIENT_CONNECTION", "%s.%s: createUnit(%s)", organization.name, account.username, msg);

            // Every unit edit, including a creation, needs canConfigureUnit.
            if(!account.canConfigureUnit) {
                Log.info("CLIENT_CONNECTION", "createUnit: %s.%s does not have permissions to configure units.", account.organization.name, account.username);
                sendNoPermissionResponse();
                return;
            }
            // This only logs. For these accounts msg.organization is set to null a few lines
            // below, so the unit stays in the caller's organization.
            if(!account.canCreateOrganizations && (msg.organization != null && !"".equals(msg.organization)) && !((msg.organization.equals(organization.id.toString())) || (msg.organization.equals(organization.name)))) {
                Log.info("CLIENT_CONNECTION", "createUnit: non-sysadmin is trying to place the unit into somebody else's organization! (%s.%s -> %s)", account.organization.name, account.username, msg.organization);
            }
            // Edits by ordinary accounts need the unit to be in their organization and among their
            // permitted units. A null msg.id means creation and skips this check.
            if(!account.canCreateOrganizations && (msg.id != null) && ((organization.getAsset(msg.id) == null) || !isUnitPermitted(msg.id))) {
                Log.info("CLIENT_CONNECTION", "createUnit: %s.%s is not permitted to modify unit %s.", account.organization.name, account.username, msg.id);
                sendNoPermissionResponse();
                return;
            }
            // A reassign target that is not a known organization ID is dropped, which leaves the
            // unit's organization unchanged.
            if(account.canCreateOrganizations) {
                if((msg.reassignOrganization != null) 
                   && (!SolarNetServer.organizations.containsKey(msg.reassignOrganization))) {
                    Log.error("CLIENT_CONNECTION", "Invalid reassign organization ID: %s", msg.reassignOrganization);
                    msg.reassignOrganization = null;
                }
            } else {
                // Accounts that cannot create organizations can neither move the unit nor name its
                // organization.
                msg.reassignOrganization = null;
                msg.organization = null;
            }
            // Non-superusers may not set connection details for SolarComm units. For an existing
            // SolarComm device, or a new unit given a solarTrakSerialNumber, the type and address
            // are cleared before validation.
            if(!account.isSuperUser) {
                if(msg.id != null) {
                    Asset a = SolarNetServer.units.get(msg.id);
                    if(a != null) {
                        if(a.isSolarCommDevice()) {
                            msg.connectionType = null;
                            msg.connectionAddress = null;
                        }
                    }
                } else {
                    if (msg.solarTrakSerialNumber != null && !"".equals(msg.solarTrakSerialNumber)) {
                        msg.connectionType = null;
                        msg.connectionAddress = null;
                    }
                }

                // Any address left must match one of the forms below. Anything else is refused
                // with the no-permission reply and nothing is saved.
                if((msg.connectionAddress != null) && (!"".equals(msg.connectionAddress))) {
                    try {
                        if(!(
                             // matches an IPv4 address with optional vpn: prefix
                             msg.connectionAddress.matches("^(vpn:)?\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")
                             ||
                             // matches an IPv4 address with port, with optional vpn: prefix
                             msg.connectionAddress.matches("^(vpn:)?\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}")
                             ||
                             // matches an IPv6 address with optional vpn: prefix
                             msg.connectionAddress.matches("^(vpn:)?([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}")
                             ||
                             // matches an IPv6 "mostly zeros" address with optional vpn: prefix
                             msg.connectionAddress.matches("^(vpn:)?([0-9a-fA-F]{1,4}:){1,6}:([0-9a-fA-F]{1,4}){1,6}")
                             ||
                             // matches an fqdn with optional port
                             msg.connectionAddress.matches("^[^\\.]+.units.example(:\\d{1,5})?$")
                             )) {
                            Log.info("CLIENT_CONNECTION", "Rejecting unit edit because " + msg.connectionAddress + " is not a valid IP address.");
                            sendNoPermissionResponse();
                            return;
                        }
                        // allow a VPN address but only if it uses the appropriate 'vpn:' prefix and disallow one primarily intended for VPN
                        if (!msg.connectionAddress.startsWith("vpn:")) {
                            // An address without the "vpn:" prefix that isSolarNetVPN accepts is
                            // refused, so such addresses can only be stored in prefixed form.
                            if (SolartechCommunicator.isSolarNetVPN(msg.connectionAddress)) {
                                Log.info("CLIENT_CONNECTION", "Rejecting unit edit because it is for a 10.x.x.x network address.");
                                sendNoPermissionResponse();
                                return;
                            }
                        }
                    } catch(Exception ex) {
                        // An exception raised by these checks is only logged, and the edit goes
                        // ahead.
                        Log.error("CLIENT_CONNECTION", ex);
                    }
                }
            } else {
                // We can't have the SolarCommID get wiped out.
                if ((msg.id != null) && (!"root".equals(account.username))) {
                    // Applies to every superuser except the account named root. An empty or
                    // missing solarcommID in the request is replaced by the one stored on the
                    // unit.
                    Asset a = SolarNetServer.units.get(msg.id);
                    if (a != null) {
                        String id = a.getSolarCommID();
                        if ((id != null) && (!"".equals(id)) && ((msg.solarcommID == null) || ("".equals(msg.solarcommID)))) {
                            Log.info("CLIENT_CONNECTION", "preventing SolarCommID (%s) from being cleared from unit %s.", id, a.getLoggingID());
                            msg.solarcommID = id;
                        }
                    }
                }
            }
            
            // The caller's organization is the default. A known msg.organization overrides it, and
            // that can only happen for organization creators.
            Organization org = organization;
            if((msg.organization != null) && (SolarNetServer.organizations.containsKey(msg.organization))) {
                synchronized(SolarNetServer.organizations) {
                    org = SolarNetServer.organizations.get(msg.organization);
                }
            }
            // From here on msg.organization always holds an ID string, which createOrModify
            // receives.
            msg.organization = org.id.toString();

            // Active units log a creation or a modification, and inactive ones log a deactivation,
            // before anything is saved.
            if (msg.active) {
                if (msg.id == null) {
                    SolarNetLog.log(organization, account, unit, "config", "Created Unit %s (%s), %s", msg.name, msg.description, msg.connectionAddress);
                }
                else {
                    SolarNetLog.log(organization, account, unit, "config", "Modified Unit %s to %s (%s), %s", org.messageBoards.get(msg.id), msg.name, msg.description, msg.connectionAddress);
                }
            }
            else {
                SolarNetLog.log(organization, account, unit, "config", "Deactivated unit %s", msg.name);
                Log.info("CLIENT_CONNECTION", "deactivating unit %s", msg.name);
            }

            // First check for reassignment of organizations. 
            boolean organization_reassignment = false;
            // A move is flagged only when the unit exists by ID, the target organization exists,
            // and it differs from the unit's current organization.
            if(
               (msg.id != null)
               && (msg.reassignOrganization != null)
               && (!"".equals(msg.reassignOrganization))
               && (SolarNetServer.organizations.get(msg.reassignOrganization) != null)
               ) {
                Asset u = SolarNetServer.units.get(msg.id);
                // Comparing ID strings, so a request naming the current organization is not
                // treated as a move.
                if(!msg.reassignOrganization.equals(u.organization.id.toString())) {
                    
                    // refuse to reassign a unit that a SmartZone scenario still references

                    if(ScenarioMessageDBContainer.isTargetInScenarios(u.organization.id.toString(), u.getMongoID())) {
                        Log.info("CLIENT_CONNECTION", "Preventing SmartZone referenced unit %s (%s) from %s to %s", u.getName(), u.getMongoID(), u.organization.name, SolarNetServer.organizations.get(msg.reassignOrganization).name);
                        sendResponse(false, "Cannot reassign unit when references in a SmartZone scenario");
                        return;
                    }

                    Log.info("CLIENT_CONNECTION", "Reassigning unit %s (%s) from %s to %s", u.getName(), u.getMongoID(), u.organization.name, SolarNetServer.organizations.get(msg.reassignOrganization).name);
                    SolarNetLog.log(organization, account, u, "config", "Reassigning unit %s (%s) to %s", u.getName(), u.getMongoID(), SolarNetServer.organizations.get(msg.reassignOrganization).name);
                    organization_reassignment = true;
                }
            }
            
            // Creation is decided by the missing msg.id, captured before createOrModify runs.
            boolean creation = (msg.id == null);

            Asset a = Asset.createOrModify(msg);

            // A null result means createOrModify failed. The reply then uses the fixed placeholder
            // as its reason.
            if(a == null) {
                Log.error("CLIENT_CONNECTION", "Unable to create or modify: " + msg);
                sendResponse(false, "[unknown]");
            } else {
                try {
                    ArrayList<Asset> list = new ArrayList<Asset>();
                    list.add(a);
                    if(creation) {
                        // Apply the global notifications of the organization's accounts to the new unit.
                        for(UserAccount acct : a.organization.getUserAccounts()) {
                            // For a new unit, each account applies its global notifications to a
                            // one-element list holding just this unit.
                            acct.applyGlobalNotifications(list);
                        }
                        // Accounts of the server's own organization get theirs applied as well.
                        for(UserAccount acct : SolarNetServer.getSolarTechOrganization().getUserAccounts()) {
                            acct.applyGlobalNotifications(list);
                        }
                    } else if (organization_reassignment) {
                        // For a moved unit, accounts of the new organization apply theirs, each in
                        // its own try so one failure does not stop the rest.
                        // reapGlobalNotifications then runs on the unit.
                        for(UserAccount acct : a.organization.getUserAccounts()) {
                            try {
                                acct.applyGlobalNotifications(list);
                            } catch (Exception | Error ex) {
                                warn(ex);
                            }
                        }
                        a.reapGlobalNotifications();
                    }
                } catch (Exception | Error ex) {
                    // Notification errors are only logged, and the success reply is still sent.
                    Log.error("CLIENT_CONNECTION", ex);
                }
                sendResponse(true, a.getMongoID());
            }
        }

        /**
         * Sends the units of the caller's organization, or of msg.organization for organization
         * creators, filtered by the account's permitted units, with connection details hidden
         * according to permissions. benchmarks holds four nanoTime stamps, and if the whole call
         * takes more than 100 ms (100 x 1,000,000 ns) they are logged.
         */
        @Override
        public void getUnitList(MsgGetUnitList msg) {
            long[] benchmarks = new long[4];
            benchmarks[0] = System.nanoTime();

            Organization org = organization;
            if((msg.organization != null) && (account.canCreateOrganizations)) {
                org = SolarNetServer.organizations.get(msg.organization);
            }
            
            // An empty permittedUnits list means no restriction. It becomes null here so that
            // every unit passes the check below.
            ArrayList<String> restriction_list = account.permittedUnits;
            if(restriction_list.isEmpty()) {
                restriction_list = null;
            }
            
            MsgUnitList list = new MsgUnitList();
            list.organization = org.id.toString();
            
            benchmarks[1] = System.nanoTime();

            // Go fetch asset list for the organization
            ArrayList<MsgCreateUnit> unit_list = new ArrayList<MsgCreateUnit>();
            for(Asset a : org.getUnitList()) {
                long asset_start_time = System.nanoTime();
                String id = a.getMongoID();
                if((restriction_list == null) || (restriction_list.contains(id))) {
                    MsgCreateUnit unit_description = a.getCreateMessage();
                    unit_list.add(unit_description);
                    
                    // Unit configurers keep the address, except that accounts unable to create
                    // organizations see N/A for SolarComm devices. Everyone else gets neither
                    // address nor password.
                    if(account.canConfigureUnit) {
                        // hide the address of SolarComm devices from non-sysadmins
                        if(!account.canCreateOrganizations) {
                            if(a.isSolarCommDevice()) {
                                unit_description.connectionAddress = "N/A";
                            }
                        }
                    } else {
                        unit_description.connectionAddress = null;
                        unit_description.password = null;
                    }
                    
                    long asset_stop_time = System.nanoTime();
                    // A single asset that takes more than 100 ms to describe is logged with its
                    // ID.
                    if(asset_stop_time - asset_start_time > 100L * 1000000L) {
                        Log.info("CLIENT_CONNECTION", "%s.getUnitList: %s took %,dms (id==%s)", organization.name, a.getName(), (asset_stop_time - asset_start_time)/1000000L, a.getMongoID());
                    }
                }
            }

            list.units = unit_list.toArray(new MsgCreateUnit[unit_list.size()]);
            benchmarks[2] = System.nanoTime();

            sendSolarnetControlMessage(list);

            benchmarks[3] = System.nanoTime();
            if(benchmarks[benchmarks.length-1] - benchmarks[0] > 100L * 1000000L) {
                Log.info("CLIENT_CONNECTION", "%s.getUnitList:\n%s", organization.name, Utilities.formatBenchmarkTimings(benchmarks));
            }
        }

        /**
         * Organization creators only. Returns every unit without an organization, echoing the
         * request with query set to false and the list in assets.
         */
        @Override
        public void unassignedUnits(MsgGetUnassignedUnits msg) {
            if(!account.canCreateOrganizations) {
                sendNoPermissionResponse();
                return;
            }

            ArrayList<MsgGetUnassignedUnits.Info> unassigned = new ArrayList<MsgGetUnassignedUnits.Info>();

            // The request object itself is sent back, so query is cleared to mark it as an answer.
            msg.query = false;
            for(Asset a : SolarNetServer.units.values()) {
                if(a.organization == null) {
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
         * Needs canCreateAccounts. Organization creators may name another organization, by name
         * rather than ID. The user list is sent first and a success response follows it.
         */
        @Override
        public void getUserList(MsgGetUserList msg) {
            long[] benchmarks = new long[4];
            benchmarks[0] = System.nanoTime();

            if(!account.canCreateAccounts) {
                sendNoPermissionResponse();
                return;
            }

            Organization org = organization;
            if((msg.organization != null) && (account.canCreateOrganizations)) {
                // getOrganizationByName returns null for an unknown name, which is answered just
                // below.
                org = SolarNetServer.getOrganizationByName(msg.organization);
            }

            if(org == null) {
                sendResponse(false, "No such organization.");
                return;
            }

            MsgUserList list = new MsgUserList();
            list.organization = org.id.toString();

            benchmarks[1] = System.nanoTime();

            ArrayList<MsgUserAccount> l = new ArrayList<MsgUserAccount>();
            for(UserAccount acct : org.getUserAccounts()) {
                l.add(acct.getAccountMessage());
            }
            // NULL_ARRAY works only as the type argument for toArray. The result is sized from the
            // list.
            list.users = l.toArray(MsgUserAccount.NULL_ARRAY);

            benchmarks[2] = System.nanoTime();
                            
            // The list goes first and the response after it, so a client that waits for the
            // response already has the list.
            sendSolarnetControlMessage(list);
            sendResponse(true, "sent the user list for " + org.name);

            benchmarks[3] = System.nanoTime();
            if(benchmarks[benchmarks.length-1] - benchmarks[0] > 100L * 1000000L) {
                Log.info("CLIENT_CONNECTION", "%s.getUserList:\n%s", organization.name, Utilities.formatBenchmarkTimings(benchmarks));
            }
        }

        @Override
        public void deleteUser(MsgDeleteUserAccount msg) {
        }

        @Override
        public void deleteUnit(MsgDeleteUnit msg) {
            // Deletion is always refused. The stack dump that follows goes to standard error.
            sendResponse(false, "Deleting is not supported. Please mark the unit deleted instead.");
            Thread.dumpStack();
        }

        /**
         * Looks the unit up only in the current organization, so units in other organizations read
         * as nonexistent. A non-empty permittedUnits list must contain the ID. On success the
         * outer setCurrentUnit sends the success reply itself, because send_success is true.
         */
        @Override
        public void setCurrentUnit(MsgSetCurrentUnit msg) {
            Asset u = organization.getAsset(msg.unitID);
            if(u != null) {
                // Same rule as isUnitPermitted: an empty list allows every unit.
                if(!account.permittedUnits.isEmpty()) {
                    if(!account.permittedUnits.contains(msg.unitID)) {
                        Log.warn("CLIENT_CONNECTION", "User %s attempted to access unit %s for which he does not have permission. (permitted units: %s)", account.fullname, msg.unitID, account.permittedUnits);
                        sendResponse(false, "You do not have permission to connect to this unit.");
                        return;
                    }
                }

                ClientConnection.this.setCurrentUnit(u, true);
            } else {
                Log.warn("CLIENT_CONNECTION", "Attempt to connect to non-existant unit: %s", msg.unitID);
                sendResponse(false, "No such unit exists.");
            }
        }

        /**
         * Organization creators only. The librarian is detached from the old organization's
         * library and the account's library, and the connection from the old organization. The
         * session then switches organization, tells the carrier connection, and listens to the new
         * one. The account stays the same, so later library choices see organization differ from
         * account.organization and use organization.library.
         */
        @Override
        public void setCurrentOrganization(MsgSetCurrentOrganization msg) {
            if(!account.canCreateOrganizations) {
                sendNoPermissionResponse();
                return;
            }

            Organization org = SolarNetServer.organizations.get(msg.organization);
            
            if(org == null) {
                sendResponse(false, "No such organization as " + msg.organization + ".");
            } else {
                if(organization != null) {
                    organization.library.removeListener(solarnetLibrarianProtocol);
                    organization.removeListener(ClientConnection.this);
                }

                // The account library is dropped as well, because after a switch the working
                // library is the organization's.
                account.library.removeListener(solarnetLibrarianProtocol);

                organization = org;
                if(clientCarrierConnection != null)
                    clientCarrierConnection.setOrganization(org);
                // Organization-level events now come from the new organization.
                organization.addListener(ClientConnection.this);

                Log.info("CLIENT_CONNECTION", "Switched organizations to %s", organization.name);
                sendResponse(true, "changed organization to " + organization.name);
            }
        }

        @Override
        public void getOrganizationList(MsgGetOrganizationList msg) {
            if(!account.canCreateOrganizations) {
                sendNoPermissionResponse();
                return;
            } else {
                // The registration is removed again in dispose.
                synchronized(organizationsListeners) {
                    organizationsListeners.put(ClientConnection.this, "");
                }

                // The list is built on the I/O pool. The success response is passed as the
                // callback, so it is sent after the list.
                sendOrganizationList(() -> {sendResponse(true, "Sent the organization list");} );
            }
        }

        @Override
        public void getNotifications(MsgGetNotifications msg) {
            sendNotifications();
        }

        /**
         * Builds one group per unit in the organization, holding only the conditions that belong
         * to this account, then one group with an empty unit ID that holds the account's global
         * notifications. Units where the account has no conditions still get an empty group.
         */
        private void sendNotifications() {
            ObjectId acct_id = account.id;

            MsgSetNotifications response = new MsgSetNotifications();
            
            for(Asset u : organization.getUnitList()) {
                MsgSetNotifications.NotificationGroup g = new MsgSetNotifications.NotificationGroup();
                g.addUnit(u.getMongoID());
                for(NotificationCondition n : u.getNotificationConditions()) {
                    // A condition belongs to this account when its userAccountId equals the
                    // account's ObjectId.
                    if(acct_id.equals(n.userAccountId)) {
                        g.add(n.getNotification());
                    }
                }
                response.addNotifications(g);
            }

            MsgSetNotifications.NotificationGroup gn = new MsgSetNotifications.NotificationGroup();
            gn.addUnit("");

            for(NotificationCondition n : account.globalNotifications) {
                gn.add(n.getNotification());
            }

            // The global group is always last, after every unit group.
            response.addNotifications(gn);
            response.finalize();

            sendSolarnetControlMessage(response);
        }

        private final boolean isUnitPermitted(String unitID) {
            // Same rule as getUnitList: an empty list permits every unit.
            if (account.permittedUnits.isEmpty()) return true;
            if (account.permittedUnits.contains(unitID)) return true;
            return false;
        }

        /** True for a sensor of another organization, for an account that cannot create organizations. */
        private boolean isForeignSensor(String sensorID) {
            // Accounts that can create organizations never see a sensor as foreign. For other
            // accounts, an ID that getSensor does not find is not foreign either and passes.
            SmartzoneSensor ss = account.canCreateOrganizations ? null : SmartzoneSensor.getSensor(sensorID);
            return ss != null && !organization.id.toString().equals(ss.organizationID);
        }
	
		/**
		 * Applies add and remove lists one group at a time. A group with unit IDs changes per-unit
		 * conditions on those units. A group without them edits the account's global
		 * notifications, and the account is saved and the notifications reapplied only if the set
		 * changed. The collaborator hears about every group, and the client afterwards receives
		 * the full notification state.
		 */
		@Override
		public void setNotifications(MsgSetNotifications msg)
		{
			Log.info("CLIENT_CONNECTION", "ClientConnection.setNotifications: account == %s", account.username);
			Log.info("CLIENT_CONNECTION", "    message:%s\n", msg);
			
			SolarNetLog.log(organization, account, messageBoard, "solarnet", "Changed notifications");
			
			for(MsgSetNotifications.NotificationGroup group : msg.notifications)
			{
				if(group.unitIDs != null && group.unitIDs.length > 0)
				{
					for(String unitID : group.unitIDs)
					{
						// getAsset looks only in the current organization.
						Asset board = organization.getAsset(unitID);
						
						if(group.addNotifications != null)
						{
							// Additions are limited to the account's permitted units. A refused
							// unit is logged and skipped.
							if(isUnitPermitted(unitID))
							{
								Log.info("CLIENT_CONNECTION", "Adding per unit notifications %s to %s", Arrays.toString(group.addNotifications), board.getLoggingID());
								for(MsgSetNotifications.NotificationGroup.Notification n : group.addNotifications)
								{
									// The false argument marks a per-unit condition; the global
									// path below passes true.
									board.addNotification(NotificationCondition.getCondition(account, n.condition, n.intParameters, n.doubleParameters, n.stringParameters, false, ""));
								}
							}
							else
							{
								Log.info("CLIENT_CONNECTION", "%s requested notification for not-permitted unit.", account.username);
							}
						}
						if(group.removeNotifications != null)
						{
							Log.info("CLIENT_CONNECTION", "Removing per unit notifications %s to %s", Arrays.toString(group.removeNotifications), board.getLoggingID());
							for(MsgSetNotifications.NotificationGroup.Notification n : group.removeNotifications)
							{
								board.removeNotification(NotificationCondition.getCondition(account, n.condition, n.intParameters, n.doubleParameters, n.stringParameters, false, ""));
							}
						}
					}
				}
				else
				{
					boolean globalNotificationsChanged = false;
					
					if(group.addNotifications != null)
					{
						Log.info("CLIENT_CONNECTION", "Adding global notifications %s", Arrays.toString(group.addNotifications));
						boolean accountChanged = false;
						for(MsgSetNotifications.NotificationGroup.Notification n : group.addNotifications)
						{
							NotificationCondition condition = NotificationCondition.getCondition(account, n.condition, n.intParameters, n.doubleParameters, n.stringParameters, true, "");
							// Duplicates are detected by equals, so sending the same global
							// notification again adds nothing.
							if(!account.globalNotifications.contains(condition))
								accountChanged = account.globalNotifications.add(condition);
							else
								Log.info("CLIENT_CONNECTION", "\tSkipping %s, global notification already exists", n.condition);
						}
						// The account is saved once per list, not once per condition.
						if(accountChanged)
							account.save();
						globalNotificationsChanged |= accountChanged;
					}
					if(group.removeNotifications != null)
					{
						Log.info("CLIENT_CONNECTION", "Removing global notifications %s", Arrays.toString(group.removeNotifications));
						boolean accountChanged = false;
						for(MsgSetNotifications.NotificationGroup.Notification n : group.removeNotifications)
						{
							NotificationCondition condition = NotificationCondition.getCondition(account, n.condition, n.intParameters, n.doubleParameters, n.stringParameters, true, "");
							if(account.globalNotifications.contains(condition))
								accountChanged = account.globalNotifications.remove(condition);
						}
						if(accountChanged)
							account.save();
						globalNotificationsChanged |= accountChanged;
					}
					// Reapplied only when an add or a remove actually changed the global set.
					if(globalNotificationsChanged)
					{
						account.applyGlobalNotifications();
					}
				}
				// For a global group, unitIDs may be null or empty, and it is passed on unchanged.
				SolarNetServer.solarnetCollaborator.changedNotifications(group.unitIDs);
			}
			// The client receives the whole state afterwards, rather than a per-group
			// acknowledgement.
			sendNotifications();
		}
		
		/**
		 * Needs canCreateAccounts. Replaces an account's permittedUnits with msg.list, saves the
		 * account and tells the collaborator. Organization creators may target another
		 * organization by name; for other accounts msg.organization is ignored. Accounts that can
		 * themselves create accounts may only be given an empty list, which means no restriction.
		 * No success response is sent.
		 */
		@Override
		public void setUnitRestrictionList(MsgSetUnitRestrictionList msg)
		{
			if(!account.canCreateAccounts)
			{
				sendNoPermissionResponse();
				return;
			}
			
			
			Organization org = organization;
			if(msg.organization != null)
			{
				if(account.canCreateOrganizations) // only real admins can set restrictions in another organization
				{
					org = SolarNetServer.getOrganizationByName(msg.organization);
				}
			}
			if(org == null)
			{
				sendResponse(false, "No such organization as " + msg.organization + ".");
				return;
			}
			
			// The account is looked up by ID within the chosen organization only.
			UserAccount acct = org.findUserById(msg.accountID);
			
			if(acct == null)
			{
				sendResponse(false, "No such user account exists.");
				return;
			}
			
			// An empty or missing list is still allowed for administrators, since it lifts any
			// restriction.
			if(acct.canCreateAccounts && msg.list != null && msg.list.length > 0)
			{
				sendResponse(false, "You may not restrict administrative users to certain units.");
				return;
			}
			
			try {
				// The list is copied into a new mutable ArrayList, detached from the message
				// array.
				acct.permittedUnits = new ArrayList<String>(Arrays.asList(msg.list));
				acct.save();
				SolarNetServer.solarnetCollaborator.weUpdatedAnAccount(org, acct);

			} catch(Exception ex) {
				warn(ex);
			}
			
		
		}

		@Override
		public void reconnect(MsgRequestReconnect msg)
		{
			// A reconnect needs an open unit that is a message board, and each missing piece is
			// logged.
			if(unit == null)
			{
				Log.info("CLIENT_CONNECTION", "A reconnect request by %s.%s but the unit is null!", organization.name, account.username);
				return;
			}
			
			SolarNetLog.log(organization, account, unit, "config", "Requested immediate reconnection of unit " + unit.getName());

			if(messageBoard == null)
			{
				Log.error("CLIENT_CONNECTION", "Request for immediate reconnection of %s but messageBoard is null!", unit.getLoggingID());
				return;
			}

			// Passes null, the same argument setCurrentUnit uses when it requests a reconnect.
			messageBoard.immediateReconnectRequested(null);
		}

		@Override
		public void libraryDescription(MsgLibraryDescription msg)
		{
			// The whole request runs on the I/O pool, so the reply may come after replies to later
			// packets.
			SolarNetServer.ioThreadPool.execute(() ->
			{
				if(msg.query)
				{
					// With availableFontFamilies set, the library description including the family
					// list is sent, and then msg is echoed back with the same list.
					if(msg.availableFontFamilies)
					{
						describeLibrarySignPanelToClient(Fonts.FONT_FAMILIES, account.library.fontFamily);

						msg.fontFamilies = Fonts.FONT_FAMILIES;
						msg.fontFamily = account.library.fontFamily;

						try
						{
							client.solarnetControlProtocol.sendMessage(msg);
						}
						catch (IOException ex)
						{
							warn(ex);
						}

						return;
					}

					// A plain query sends the description without font families.
					describeLibrarySignPanelToClient(null, null);
				}
				else
				{ // SET REQUEST!!

					// Changing the library's display parameters needs canCreateAccounts. Other
					// accounts only get a log entry and no reply.
					boolean hasAccess = account.canCreateAccounts;

					if(hasAccess)
					{
						account.library.setDisplayParameters(msg.width, msg.height, msg.fontFamily);

						// The collaborator is told which library changed, by its ID.
						SolarNetServer.solarnetCollaborator.changedLibrary(organization, account.library.id);

						SolarNetLog.log(organization, account, "library", "Changed library font to %s", msg.fontFamily);
					}
					else
					{
						SolarNetLog.log(organization, account, "library", "Attempted without permission to change library display parameters to (%s, %s, %s)", msg.width, msg.height, msg.fonts);
					}
				}
			});
		}

		@Override
		public void font(MsgFont msg)
		{
			// Runs on the I/O pool. The font is looked up by its MD5 in the server's font archive.
			SolarNetServer.ioThreadPool.execute(() ->
			{
				if(msg.request)
			{
				try
				{
					// A missing font is logged, and the client gets no reply.
					DisplayFont font = SolarNetServer.fontArchive.getFont(msg.md5);
					if(font != null)
					{
						// The request message itself is returned with request cleared and the font
						// attached.
						msg.request = false;
						msg.font = font;
						client.solarnetControlProtocol.sendMessage(msg);
					}
					else
					{
						Log.warn("CLIENT_CONNECTION", "Client request non-existent font with MD5 "+Utilities.arrayToString(msg.md5));
					}
				}
				catch(Exception ex)
				{
					warn(ex);
				}
			}
			else
			{
				Log.error("CLIENT_CONNECTION", "The client sent us a non-request solarnet control channel font packet, which is not supported.");
			}
			});
		}

		@Override
		public void organizationSettings(MsgOrganizationSettings msg)
		{
			// Both reading and changing settings need canCreateAccounts.
			if(!account.canCreateAccounts)
			{
				sendNoPermissionResponse();
				return;
			}
			
			// Either branch ends by sending the organization's settings as they stand, so a set
			// request is answered with the stored result.
			if(msg.query)
			{
				try
				{
					client.solarnetControlProtocol.sendMessage(organization.getSettings());
				}
				catch(IOException ex)
				{
					warn(ex);
				}
			}
			else
			{
				Log.info("CLIENT_CONNECTION", "%s.%s changing organization settings: %s", account.organization.name, account.username, msg);
				SolarNetLog.log(organization, account, "admin", "Changed organization settings. (%s)", msg);
				organization.setSettings(msg);
				try
				{
					client.solarnetControlProtocol.sendMessage(organization.getSettings());
				}
				catch(IOException ex)
				{
					warn(ex);
				}
			}
		}

		@Override
		public void debugUnit(MsgDebugUnit msg)
		{
			// TODO: Check to make sure the user is allowed to debug this unit or at least knows it exists.
			Asset asset = SolarNetServer.units.get(msg.unitID);
			if(asset != null)
				asset.debug();
		}

		@Override
		public void connectionlessProtocol(MsgConnectionlessProtocol msg)
		{
			// Runs on the I/O pool and sends no reply. Unknown IDs and assets that are not message
			// boards are ignored.
			SolarNetServer.ioThreadPool.execute(() ->
			{
				Asset asset = SolarNetServer.units.get(msg.unitID);
				if (asset instanceof MessageBoard)
				{
					MessageBoard mb = (MessageBoard) asset;

					try
					{
						// Toggles: a board not yet on the connectionless protocol is set up for it
						// on msg.networkID, and otherwise it is taken off.
						if (!mb.getConnectionless())
							mb.setUnitUpForConnectionlessProtocol(msg.networkID);
						else
							mb.tearDownUnitFromConnectionlessProtocol(msg.networkID);
					}
					catch (Exception | Error ex)
					{
						Log.error("CLIENT_CONNECTION", ex);
					}
				}
			});
		}

		@Override
		public void positionHistory(MsgPositionHistory msg)
		{
			// Only queries are answered. The unit must belong to the current organization.
			if(msg.query)
			{
				Log.info("CLIENT_CONNECTION", "Got a query for the unit position for "+msg.unitID);
				// At most 256 entries are requested.
				UnitPosition[] history = organization.getAsset(msg.unitID).getPositionHistory(256);
				
				String[] positions = new String[history.length];
				
				// report each position with its initial time as the lock time
				
				for(int i=0; i<history.length; i++)
				{
					// The entries returned by getPositionHistory are changed in place before
					// formatting.
					history[i].position.lockTime = history[i].initialTime;
					positions[i] = history[i].position.toInfoVariableFormat();
				}
				
				// A new message is built for the reply rather than echoing the request.
				MsgPositionHistory response = new MsgPositionHistory();
				
				response.query = false;
				response.positions = positions;
				response.unitID = msg.unitID;
			
				try
				{
					client.solarnetControlProtocol.sendMessage(response);
				}
				catch(IOException ex)
				{
					warn(ex);
				}
			}
		}

		/**
		 * Organization creators only. It searches by one key, checked in this order: IP address,
		 * factory serial number, MEID, otherwise SolarComm ID. The address, serial and SolarComm
		 * searches use the input as a regular expression over the MessageBoardInfo,
		 * ArrowBoardInfo, CameraInfo and ForeignSensorInfo collections, and each hit's
		 * organization is fetched by ID. Each result line reads "address => organization.unit
		 * (active)", and they are returned in msg.results.
		 */
		@Override
		public void findUnit(MsgFindUnit msg) {
			// Unauthorized requests are logged and get no reply.
			if (!account.canCreateOrganizations) {
				Log.info("CLIENT_CONNECTION", "Unauthorized access by %s inquiring about unit %s", account, msg);
				return;
			}

			FindOptions options = new FindOptions();
			// Reading from the primary means each query below sees the latest writes.
			options.readPreference(ReadPreference.primary());

			if (msg.ipAddress != null) {
				Log.info("CLIENT_CONNECTION", "Query for units with IP address %s", msg.ipAddress);
				String id = msg.ipAddress;

				// The input is compiled as given, so regex characters such as '.' match any
				// character and the match is not anchored.
				Pattern regexp = Pattern.compile(id);
				Query<MessageBoardInfo> query = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class)
						.filter("address", regexp);

				boolean found = false;
				ArrayList<String> results = new ArrayList<String>();
				for (MessageBoardInfo unit : query.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.address + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				// results is assigned here and again after all four collections have been
				// searched. The later assignment holds the full list.
				if (found) {
					msg.results = results.toArray(new String[results.size()]);
				}

				Query<ArrowBoard.ArrowBoardInfo> q3 = SolarNetServer.getMorphiaDS().createQuery(ArrowBoard.ArrowBoardInfo.class)
						.filter("address", regexp);
				for (ArrowBoard.ArrowBoardInfo unit : q3.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.address + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				Query<Camera.CameraInfo> q4 = SolarNetServer.getMorphiaDS().createQuery(Camera.CameraInfo.class)
						.filter("address", regexp);
				for (Camera.CameraInfo unit : q4.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.address + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				Query<ForeignSensorInfo> foreignQ = SolarNetServer.getMorphiaDS()
						.createQuery(ForeignSensorInfo.class).filter("address", regexp);
				for (ForeignSensorInfo unit : foreignQ.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.address + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				if (found) {
					msg.results = results.toArray(new String[results.size()]);
				} else {
					msg.results = new String[] { String.format("No unit was found with the IP Address \"%s\"", id) };
				}
			}
			else if ( msg.factorySerialNumber != null ) {
				// Upper-cased before compiling, so lower-case input matches serials stored in
				// upper case.
				String id = msg.factorySerialNumber.toUpperCase();
				Log.info("CLIENT_CONNECTION", "Query for which organization %s is in", id);

				Pattern regexp = Pattern.compile(id);
				Query<MessageBoardInfo> query = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class)
						.filter("factorySerialNumber", regexp);

				boolean found = false;
				ArrayList<String> results = new ArrayList<String>();
				for (MessageBoardInfo unit : query.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.factorySerialNumber + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				if (found) {
					msg.results = results.toArray(new String[results.size()]);
				}

				Query<ArrowBoard.ArrowBoardInfo> q3 = SolarNetServer.getMorphiaDS().createQuery(ArrowBoard.ArrowBoardInfo.class)
						.filter("factorySerialNumber", regexp);
				for (ArrowBoard.ArrowBoardInfo unit : q3.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					// Arrow board hits show their SolarComm ID where the other collections show
					// the serial or address.
					results.add(unit.solarcommID + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}
				
				Query<Camera.CameraInfo> q4 = SolarNetServer.getMorphiaDS().createQuery(Camera.CameraInfo.class)
						.filter("factorySerialNumber", regexp);
				for (Camera.CameraInfo unit : q4.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.address + " => " + org1.name + "." + unit.name + " (" + (unit.active ? "active" : "deactivated") + ")");
				}

				Query<ForeignSensorInfo> foreignQ = SolarNetServer.getMorphiaDS()
						.createQuery(ForeignSensorInfo.class).filter("factorySerialNumber", regexp);
				for (ForeignSensorInfo unit : foreignQ.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.address + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				if (found) {
					msg.results = results.toArray(new String[results.size()]);
				} else {
					msg.results = new String[] {
							String.format("No unit was found with the Serial Number \"%s\"", id) };
				}
			}

			/* Non-indexed search through the in-memory units. */
			else if (msg.meid != null) {
				Log.info("CLIENT_CONNECTION", "Query for which organization has meid %s", msg.meid);
				String id = msg.meid;

				ArrayList<String> results = new ArrayList<String>();
				boolean found = false;
				// A plain substring match on each in-memory unit's MEID, not a regex.
				for ( Asset unit : SolarNetServer.units.values() ) {
					String unit_meid = unit.getMeid();
					if ( unit_meid != null && unit_meid.contains(id) ) {
						found = true;
						results.add(unit.getConnectionAddress() + " => " + unit.organization.name + "." + unit.getName() + " ("
								+ (unit.isActive() ? "active" : "deactivated") + ")");
					}
				}

				if (found) {
					msg.results = results.toArray(new String[results.size()]);
				} else {
					msg.results = new String[] { String.format("No unit was found with the MEID \"%s\"", id) };
				}


			}else {
				// Upper-cased. An exact in-memory lookup runs first, and then the same regex
				// search as the other branches, so one unit can be listed twice.
				String id = msg.solarcommID.toUpperCase();
				Log.info("CLIENT_CONNECTION", "Query for which organization %s is in", id);

				boolean found = false;
				ArrayList<String> results = new ArrayList<String>();

				Asset a = SolarNetServer.getAssetBySolarCommID(id);
				if ( a != null ) {
					found = true;
					results.add(a.getSolarCommID() + " => " + a.getLoggingID() + " (" + (a.isActive() ? "active" : "deactived") + ")");
				}

				Pattern regexp = Pattern.compile(id);
				Query<MessageBoardInfo> query = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class)
						.filter("solarcommID", regexp);

				for (MessageBoardInfo unit : query.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.solarcommID + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				Query<ArrowBoard.ArrowBoardInfo> q3 = SolarNetServer.getMorphiaDS().createQuery(ArrowBoard.ArrowBoardInfo.class)
						.filter("solarcommID", regexp);
				for (ArrowBoard.ArrowBoardInfo unit : q3.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.solarcommID + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				Query<Camera.CameraInfo> q4 = SolarNetServer.getMorphiaDS().createQuery(Camera.CameraInfo.class)
						.filter("solarcommID", regexp);
				for (Camera.CameraInfo unit : q4.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.solarcommID + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				Query<ForeignSensorInfo> foreignQ = SolarNetServer.getMorphiaDS()
						.createQuery(ForeignSensorInfo.class).filter("solarcommID", regexp);
				for (ForeignSensorInfo unit : foreignQ.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.solarcommID + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				if (found) {
					msg.results = results.toArray(new String[results.size()]);
				} else {
					msg.results = new String[] {
							String.format("No unit was found with the SolarComm ID \"%s\"", id) };
				}
			}

			// Whatever the branch, the request itself goes back carrying the results.
			try {
				Log.info("CLIENT_CONNECTION", "Returning %s to client", Utilities.join("\n", msg.results));
				client.solarnetControlProtocol.sendMessage(msg);
			} catch (Exception ex) {
				warn(ex);
			}
		}

		@Override
		public void connectedToUnit(MsgUnitConnected msg) {
			// Only queries are answered. A unit must be open.
			if (msg.query) {
				final MsgUnitConnected m = unit.getConnectedMessage();
				// Units without SolarComm are answered at once with the message already built.
				if (messageBoard == null || !messageBoard.usesSolarComm()) {
					try {
						client.solarnetControlProtocol.sendMessage(m);
					} catch (Exception ex) {
						warn(ex);
					}
				} else {
					// For SolarComm units, the status check and the reply run on
					// connectionThreadPool, so this handler returns at once. A fresh message is
					// built there so it is current when the check finishes.
					SolarNetServer.connectionThreadPool.execute(() -> {
						if (unit.debug)
							Log.info("CLIENT_CONNECTION", "Attempting to get the full connection status.");
						MsgUnitConnected m1 = unit.getConnectedMessage();
						if (unit.debug)
							Log.info("CLIENT_CONNECTION",
									"Got the connection info, now looking for the solarCommStatus");
						m1.solarCommStatus = messageBoard.checkSolarCommStatus();
						if (unit.debug) {
							Log.info("CLIENT_CONNECTION", "    solarCommStatus == " + m1.solarCommStatus);
							Log.info("CLIENT_CONNECTION", "    sending %s", m1);
						}

						try {
							client.solarnetControlProtocol.sendMessage(m1);
						} catch (Exception ex) {
							warn(ex);
						}
					});
				}
			}
		}

		@Override
		public void atennaHistory(MsgAntennaHistory msg) {
			if (!msg.query) // do not answer if this wasn't a query
				return;
			// A unit must be open. Non-queries are ignored above.
			MsgAntennaHistory ret = unit.getAntennaHistory();
			ret.query = false;
			sendSolarnetControlMessage(ret);
		}

		@Override
		public void batteryInfo(MsgBatteryInfo msg) {
			msg.unitID = unit.getMongoID();
			// A new voltage reading is requested from the unit, and currentVoltage is then read
			// with getBatteryVoltage(false).
			unit.requestBatteryVoltage();
			msg.currentVoltage = unit.getBatteryVoltage(false);
			// The minimum and maximum cover the last 24 hours: 1000 x 60 x 60 x 24 = 86,400,000 ms
			// before now.
			double[] history = InstantaneousBatteryVoltage.getMinAndMaxReadings(unit.getMongoID(), System.currentTimeMillis() - 1000 * 60 * 60 * 24);
			msg.minVoltage = history[0];
			msg.maxVoltage = history[1];
			sendSolarnetControlMessage(msg);
		}

		@Override
		public void userMsgSlotPrefs(MsgUserMessageSlotPrefs msg) {
			// Needs an open message board. A query fills in the slots, any other message writes
			// them, and either way msg is echoed back.
			if (msg.query) {
				msg.setSlots(messageBoard.getMessageSlotPreferences());
			} else {
				messageBoard.setMessageSlotPreferences(msg.getSlots());
			}
			sendSolarnetControlMessage(msg);
		}

		@Override
		public void scenarioList(MsgScenarioList msg) {

			// Each update is stored as the organization's scenario and also saved as a snapshot,
			// each in its own try so one bad scenario does not block the rest.
			if (msg.updates != null && msg.updates.length > 0) {
				for (MsgScenarioList.ScenarioMsg m : msg.updates) {
					try {
						ScenarioMessageDBContainer.storeScenario(organization.id.toString(), m);
						DBScenarioSnapshot.storeSnapshot(organization, account, m, null, null, true);
					} catch (Exception|Error ex) {
						warn(ex);
					}
				}
			}

			// Deletions run after updates, so a request that both updates and deletes an ID ends
			// with it deleted.
			if (msg.deletes != null && msg.deletes.length > 0) {
				for (String id : msg.deletes) {
					try {
						ScenarioMessageDBContainer.removeScenario(organization.id.toString(), id);
					} catch (Exception|Error ex) {
						warn(ex);
					}
				}
			}

			// A query replies with all the organization's scenarios, and then with the latest
			// SmartZone execution record if that record is less than 90 seconds (90000 ms) old.
			if (msg.query) {
				MsgScenarioList ret = new MsgScenarioList();
				ret.query = false;
				ret.scenarios = ScenarioMessageDBContainer.getScenarios(organization.id.toString());
				sendSolarnetControlMessage(ret);
				
				try {
					if ( organization != null ) {
						ExecutionRecord rec = organization.getMostRecentSmartZoneExecutionRecord();
						if ( rec != null && System.currentTimeMillis() - rec.timestamp < 90000) {
							sendSmartZoneExecutionRecord(rec);
						}
					}
				} catch (Exception|Error ex) {
					error(ex);
				}
			}

		}
	    /**
	     * Fills the request from the snapshot store according to which fields are set. The
	     * branches are independent and each has its own try, and the message is echoed once at the
	     * end with whatever was filled in.
	     */
	    public void scenarioSnapshot(MsgScenarioSnapshot msg) {
	        if(msg.queryList) {
	            Log.info("CLIENT_CONNECTION","FIXME: in scenarioSnaptshot, implement msg.queryList");
	        }
	        // Summaries of every snapshot of the given scenario are returned in summaries.
	        if(msg.queryScenarioID!=null) {
	            try {
    	            List<ScenarioSnapshot> snapshots = DBScenarioSnapshot.getScenarioSnapshots(msg.queryScenarioID);
    	            ArrayList<MsgScenarioSnapshot.SnapshotSummary> summaries = new ArrayList<MsgScenarioSnapshot.SnapshotSummary>();
    	            for(ScenarioSnapshot s : snapshots) {
    	                summaries.add(s.toSummary());
    	            }
    	            msg.summaries = summaries.toArray(MsgScenarioSnapshot.SUMMARY_NULL_ARRAY);
	            } catch(Exception| Error ex) {
	                error(ex);
	            }
	        }
	        // A single snapshot is returned by its ID.
	        if(msg.querySnapshotId!=null) {
	            try {
	                msg.snapshot = DBScenarioSnapshot.getSnapshot(msg.querySnapshotId);
	            } catch (Exception|Error ex) {
	                error(ex);
	            }
	        }
	        if(msg.restoreSnapshotId!=null) {
	            try {
	                ScenarioSnapshot snap = DBScenarioSnapshot.getSnapshot(msg.restoreSnapshotId);
	                if(snap!=null) {
	                    Log.info("CLIENT_CONNECTION","FIXME: in scenarioSnaptshot, implement msg.restoreSnapshotId");
	                }else {
	                    Log.error("CLIENT_CONNECTION","Request to restore snapshot %s but there is no such snapshot.",msg.restoreSnapshotId);
	                }
	            } catch (Exception|Error ex) {
	                error(ex);
	            }
	        }
	        if(msg.takeSnapshotOfScenarioId!=null) {
	            try {
	                MsgScenarioList.ScenarioMsg scenario = ScenarioMessageDBContainer.getScenario(organization.id.toString(),msg.takeSnapshotOfScenarioId);
	                if(scenario!=null) {
	                    // The last argument is false here and true when scenarioList stores
	                    // updates. The name and description come from the request.
	                    DBScenarioSnapshot.storeSnapshot(organization, account, scenario, msg.takeSnapshotName, msg.takeSnaptshotDescription, false);
	                }else {
	                    Log.error("CLIENT_CONNECTION","Request for scenario %s, but we can't find it.",msg.takeSnapshotOfScenarioId);
	                }
	            } catch (Exception|Error ex) {
	                error(ex);
	            }
	        }
            try {
                sendSolarnetControlMessage(msg);
            } catch (Exception|Error ex) {
                error(ex);
            }
	    }

	    public void jobsiteList(MsgJobsiteList msg) {
		    // A non-query message first stores updates and then removes deletions for the current
		    // organization, each in its own try.
		    if (!msg.query) {
		        if(msg.updates!=null && msg.updates.length>0) {
		            for(MsgJobsiteList.JobsiteMsg m : msg.updates) {
		                try {
		                    JobsiteMessageDBContainer.storeJobsite(ClientConnection.this.organization.id.toString(),m);
		                } catch(Exception|Error ex) {
		                    warn(ex);
		                }
		            }
		        }
		        if(msg.deletes!=null && msg.deletes.length>0) {
		            for(String id : msg.deletes) {
		                try {
		                    JobsiteMessageDBContainer.removeJobsite(ClientConnection.this.organization.id.toString(),id);
		                } catch(Exception|Error ex) {
		                    warn(ex);
		                }
		            }
		        }
		    }
			// Every call, query or not, replies with the organization's full jobsite list.
			MsgJobsiteList ret = new MsgJobsiteList();
			ret.query = false;
			ret.jobsites = JobsiteMessageDBContainer.getJobsites(ClientConnection.this.organization.id.toString());
			sendSolarnetControlMessage(ret);
		}
	    
		public void executionRecord(MsgExecutionRecord msg) {
			// The record is sent back to the client unchanged.
			sendSolarnetControlMessage(msg);
		}

		/**
		 * Edits and lists the SmartZone sensors and sources of an organization, given by msg.orgID
		 * or defaulting to the current one. A non-query message, in this order, flags boards as
		 * sensors, removes native sensors, removes external sensors with their dependents, removes
		 * listed sources, creates sources, and creates sensors. Every call then replies with the
		 * sources (led by a fixed Calendar entry), the configured sensors, and the sensors
		 * available from active boards and SolarComm sensors, sorted by name.
		 * createSmartZoneAssets also calls this directly.
		 */
		public void itsDataSources(MsgItsDataSources msg) {
			
			if (msg.orgID == null)
				msg.orgID = organization.id.toString();

			// Only organization creators may act on another organization's ID.
			if (!account.canCreateOrganizations && !organization.id.toString().equals(msg.orgID)) {
				sendNoPermissionResponse();
				return;
			}
			
		    if (!msg.query) {
		        
                // Each listed board is flagged as a SmartZone sensor.
                if(msg.addList!=null) {
                    ArrayList<MessageBoard> mbs = new ArrayList<MessageBoard>();
                    for (String mb : msg.addList) {
                        mbs.add(SolarNetServer.getMessageBoard(mb));
                    }                    
                    for (MessageBoard m : mbs) {
                        m.setSmartZoneSensor(true);
                    }
                }
                
                // Removing a native sensor clears its board's flag, removes every source built on
                // it, and then removes the sensor itself.
                if (msg.nativeSensorRemoveList != null) {
					for(String sensorID : msg.nativeSensorRemoveList) {
						// isForeignSensor skips IDs that belong to another organization, for
						// accounts that cannot create organizations.
						if(isForeignSensor(sensorID)) continue;
						Log.info("CLIENT_CONNECTION", "Removing native sensor with _id: "+sensorID);
						try {
							SolarNetServer.getMessageBoard(sensorID).setSmartZoneSensor(false);
							for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID)) {
								if(sensor instanceof PhysicalSensorSource && ((PhysicalSensorSource) sensor).source.id.equals(sensorID)) {
									SmartzoneSensor.removeSensor(sensor.id);
								}
							}
							SmartzoneSensor.removeSensor(sensorID);
						} catch(Exception e) {
							Log.error("CLIENT_CONNECTION", "Exception occurred while removing and deactivating native SmartzoneSensor "+sensorID, e);
						}
					}
				}
		        
				if (msg.externalSensorRemoveList != null) {
					//LOAD GROUP_ID FROM SMARTZONE SENSOR -> CHECK SENSOR NAME AND DELETE SENSOR WHERE THE NAME CONTAINS THE GROUP ID
		            for(String sensorID : msg.externalSensorRemoveList) {
		                if(isForeignSensor(sensorID)) continue;
		                Log.info("CLIENT_CONNECTION", "Removing external sensor with _id: "+sensorID);
		                try {
		                    SmartzoneSensor ssr = SmartzoneSensor.getSensor(sensorID);
		                    if(ssr != null) {
		                        // Types 0 and 1 are the radar types, as in sensorCreateList below.
		                        // Their external collection is stopped before removal.
		                        if(ssr.type == 0 || ssr.type == 1) {
		                            SolarNetServer.stopExternalSensorCollection(SmartzoneSensor.getSensor(sensorID));
		                        }
		                        // For type 2, the sensor's groupID selects which derived sensors
		                        // to remove: those whose names carry this group's fetch prefix, or
		                        // else those matching the part after the first '-'.
		                        if(ssr.type == 2) {
		                        	String groupName = ssr.sensor.groupID;
		                            for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID)) {
		                    			if(sensor instanceof PhysicalSensor && sensor.type == 2 && sensor.sensor != null) {
		                    				if (sensor.sensor.name.contains("BlueTOAD-"+groupName)) { //we are stopping a blue toad fetch
		                    					SmartzoneSensor.removeSensor(sensor.id);
		                    				}
		                    				else {
		                    					String groupID = "";
		                    					if (groupName != null && groupName.contains("-")) {
		                    						// For example a groupName of "A-7" gives groupID
		                    						// "7". A name without '-' leaves groupID empty, and
		                    						// then every sensor named with the group prefix
		                    						// matches.
		                    						groupID = groupName.substring(groupName.indexOf("-")+1);
		                    					}
		                    					if (((groupID == null || groupID.isEmpty() || groupID.equalsIgnoreCase(""))
		                    							&& (sensor.sensor.name.contains("SMATS-group"))) ||
		                    							(sensor.sensor.name.contains("SMATS-group-"+groupID))) { //we are stopping a SMATS group
		                    						SmartzoneSensor.removeSensor(sensor.id);
		                    					}
		                    				}
		                    			}
		                            }
		                        }
		                    }	
		                    // Whatever the type, sources built on this sensor are removed, and
		                    // then the sensor itself.
		                    for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID)) {
		                    	if(sensor instanceof PhysicalSensorSource && ((PhysicalSensorSource) sensor).source.id.equals(sensorID)) {
		                    		SmartzoneSensor.removeSensor(sensor.id);
		                    	}
		                    }		                    
		                    SmartzoneSensor.removeSensor(sensorID);
		                } catch(Exception e) {
		                    Log.error("CLIENT_CONNECTION", "Exception occurred while removing and deactivating external SmartzoneSensor "+sensorID, e);
		                }
		            }
		        }
		        		        
		        // Listed data sources are removed directly. Foreign IDs are skipped for ordinary
		        // accounts.
		        if (msg.deactivateSourceList != null) {
		        	Log.info("CLIENT_CONNECTION", "%s deactivating sources.",loggingTag);
		            for(String sensorID: msg.deactivateSourceList) {
		            	if(isForeignSensor(sensorID)) continue;
		            	Log.info("CLIENT_CONNECTION", "%s deactivating data source with _id: %s",loggingTag, sensorID);
		                SmartzoneSensor.removeSensor(sensorID);
		            }
		        }
		        if(msg.createList!=null) {
		            for(MsgItsDataSources.ItsSource s : msg.createList) {
		                if("".equals(s.id) || s.id==null) { //need to make a new server-side ID
		                    // A new ID is the current time in hex followed by the last six hex
		                    // digits of nanoTime. For example, millis 1000 (3e8) with nanoTime
		                    // 0x123456789 gives 3e8456789.
		                    String p = Long.toString(System.nanoTime(), 16);
		                    s.id  = Long.toString(System.currentTimeMillis(), 16) + p.substring(p.length() - 6);
		                }
		                SmartzoneSensor ss;
		                // Virtual sources become a VirtualSensor and all others a
		                // PhysicalSensorSource, and each is saved at once.
		                if(s.isVirtual()) {
                            ss = new VirtualSensor(SolarNetServer.organizations.get(msg.orgID), s);
		                } else {
		                    ss = new PhysicalSensorSource(SolarNetServer.organizations.get(msg.orgID),s);
		                }
		                ss.save();
		            }
		        }
		        if(msg.sensorCreateList!=null) {
		            for(MsgItsDataSources.ItsSensor s : msg.sensorCreateList) {
		            	if(s.id==null || "".equals(s.id)) { //need to make a new server-side ID
		            		String p = Long.toString(System.nanoTime(), 16);
		            		s.id  = Long.toString(System.currentTimeMillis(), 16) + p.substring(p.length() - 6);
		            	}
		            	// A sensor whose ID names a message board also marks that board as a
		            	// SmartZone sensor.
		            	MessageBoard mb = SolarNetServer.messageboards.get(s.id);
		            	if(mb!=null) {
		            		Log.info("CLIENT_CONNECTION", "Configuring %s as a smartzone sensor", mb.getLoggingID());
		            		mb.setSmartZoneSensor(true);
		            	}
		            	SmartzoneSensor ss; 
		            	ss = new PhysicalSensor(SolarNetServer.organizations.get(msg.orgID),s);
		            	if(s.type == 0 || s.type == 1) { //this means we are adding a radar sensor
		            		// A radar sensor with an IP address is keyed by that address and gets
		            		// a generated description with one set of sources per lane.
		            		if(s.ipAddress != null && !s.ipAddress.isEmpty()) {
		            			ss.id = s.ipAddress;
		            			ss.sensor = getSmartzoneRadarSensorDescription(ss, s, null);
		            		}
		            	}
		            	// Saved before any fetch starts.
		            	ss.save();
		            	// The group name's prefix decides which of the two fetches runs.
		            	if(s.type == 2 && s.groupID != null) { //this means we need to fetch the BlueTOAD or SMATS data
		            		if(s.name.contains("SMATS-group")) SolarNetServer.doSmatsApiFetch();
		            		else SolarNetServer.doBlueToadFetch();
		            	}
		            }
		        }
		    }
            ArrayList<MsgItsDataSources.ItsSensor> sensors = new ArrayList<MsgItsDataSources.ItsSensor>();
            ArrayList<MsgItsDataSources.ItsSource> sources = new ArrayList<MsgItsDataSources.ItsSource>();
            // A fixed Calendar source with readingType 2 heads every reply, before the
            // organization's own sources.
            MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
            s.readingType = 2;
            s.id = "Calendar";
            s.name = "Calendar";
            s.latitude = -2290;
            s.longitude = -2290;
            sources.add(s);
            // Each configured sensor may contribute a source, a sensor, or both.
            for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID)) {
                s = sensor.getSource();
                if(s!=null) {
                    sources.add(s);
                    Log.info("CLIENT_CONNECTION", "Adding source %s (%s)",s.id, s.sensorID);
                }
                MsgItsDataSources.ItsSensor ssr = sensor.getSensor();
                if(ssr!=null) {
                    sensors.add(ssr);
                }
            }
            ArrayList<MsgItsDataSources.ItsSensor> available_sensors = new ArrayList<MsgItsDataSources.ItsSensor>();
            // Iterates over a copy of the board map's values.
            for(MessageBoard m : new ArrayList<MessageBoard>(SolarNetServer.organizations.get(msg.orgID).messageBoards.values())) {

            	if (!m.isActive())
            		continue;
            	
                // Every active board offers its temperature sensor.
                available_sensors.add(m.getSmartzoneTemperatureSensorDescription());
                // A board with active doppler radar offers a type 0 radar description, otherwise
                // one with sidefire radar offers type 1, never both.
                if(m.hasActiveDopplerRadar()) {
                    available_sensors.add(m.getSmartzoneRadarSensorDescription(0,null));
                } else if(m.hasActiveSidefireRadar()) {
                    available_sensors.add(m.getSmartzoneRadarSensorDescription(1, null));
                }
            }
            
            // SolarComm sensors come from the current organization, not from msg.orgID.
            for (SolarCommSensor scsr : new ArrayList<SolarCommSensor>(organization.solarCommSensors.values())) {
                available_sensors.add(scsr.getSmartzoneSensorDescription());
            }
            
            try {
                // Sorted by name. A sort failure is only logged.
                Collections.sort(available_sensors, (a,b)->a.name.compareTo(b.name));
            } catch (Exception|Error ex) {
                Log.error("CLIENT_CONNECTION", ex);
            }
            
            // The request is returned as the answer, with query cleared.
            msg.query = false;
            msg.sources = sources.toArray(new MsgItsDataSources.ItsSource[sources.size()]);
            msg.sensors = sensors.toArray(new MsgItsDataSources.ItsSensor[sensors.size()]);
            msg.sensorsAvailable = available_sensors.toArray(new MsgItsDataSources.ItsSensor[available_sensors.size()]);
		    sendSolarnetControlMessage(msg);
		}

		/**
		 * Reads the sensor's readings for the current organization within [startDate, endDate] and
		 * replies with parallel dates and values arrays of equal length. A lane other than -1
		 * picks one lane's value, except for reading type 5, which always uses the whole-sensor
		 * value.
		 */
		public void sensorHistory(MsgSensorHistory msg) {
			
			// A message without a sensor ID is logged and gets no reply.
			if (msg.sensorID == null) {
				Log.warn("CLIENT_CONNECTION", "Sensor History message with no sensor ID!");
				return;
			}
			
			ItsSensorReading[] data = SmartZoneSensors.getReadings(organization.id.toString(), msg.readingType, msg.sensorID, msg.startDate, msg.endDate, msg.lane);
			msg.query = false;
			long[] dates = new long[data.length];
			double[] values = new double[data.length];
			for(int i=0; i<data.length; i++) {
				// For example reading type 3 with lane 2 reads lane 2, while reading type 5 with
				// lane 2 reads the whole sensor.
				if(msg.readingType!=5 && msg.lane!=-1) { //this wants a single lane from the collected records
					values[i] = data[i].getValue(msg.readingType, msg.lane);
				} else {
					values[i] = data[i].getValue(msg.readingType);
				}
				dates[i] = data[i].date;
			}
			msg.values = values;
			msg.dates = dates;
			sendSolarnetControlMessage(msg);
			if (debug)
				Log.info("CLIENT_CONNECTION", "Responded to request for sensor history for %s with %d data points",msg.sensorID, data.length);
		}
		
		
        public void sensorRecords(MsgSensorRecords msg) {
             try {
                 // Fills the records field that matches sensorType: 0 doppler, 1 sidefire, 2
                 // travel time, 4 traffic service. A window query serves only types 0 and 1.
                 if(msg.queryWindow) {
                     if(msg.sensorType==0) {
                         msg.doppler_records = DBDopplerRadarRecord.getFullRecordsInWindow(msg.sensorID,msg.startDate,msg.stopDate);
                     } else if (msg.sensorType==1) {
                         msg.sidefire_records = DBSidefireRadarRecord.getFullRecordsInWindow(msg.sensorID,msg.startDate, msg.stopDate);
                     }
                 } else {
                     if(msg.sensorType==0) {
                         msg.doppler_records = DBDopplerRadarRecord.getRecords(msg.sensorID);
                     } else if (msg.sensorType==1) {
                         msg.sidefire_records = DBSidefireRadarRecord.getRecords(msg.sensorID);
                     } else if (msg.sensorType==2) {
                         msg.bluetooth_records = DBTravelTimeRecord.getRecords(msg.sensorID);
                     } else if (msg.sensorType==4) {
                         msg.traffic_service_records = DBTrafficServiceRecord.getRecords(msg.sensorID);
                     }
                 }
             } catch(Exception e) {
                 // Lookup errors are logged, and the message is still sent, possibly with no
                 // records.
                 Log.error("CLIENT_CONNECTION", e);
             }
            sendSolarnetControlMessage(msg);
        }
        
        public void displayRecords(MsgUnitDisplayRecord msg) {
            try {
                // Records of the unit between startDate and endDate, with 0 passed as the second
                // argument.
                List<UnitMessageDisplayRecord> displayRecords = UnitMessageDisplayRecord.getHistoricalRecords(
                        new ObjectId(msg.unitID), 0, msg.startDate, msg.endDate);

                ArrayList<MsgUnitDisplayRecord.MessageData> historicalMessages = new ArrayList<>();

                for(UnitMessageDisplayRecord curRecord : displayRecords) {
                    MsgUnitDisplayRecord.MessageData mData = new MsgUnitDisplayRecord.MessageData();
                    Annotation[] annotations = curRecord.message.getAnnotations();
                    // A message counts as a beacon when any of its annotations has type 0.
                    for(Annotation curAnnotation : annotations) if(curAnnotation.type == 0) mData.beacon = true;
                    mData.date = curRecord.date;
                    mData.message = curRecord.message.getMessageText();
                    historicalMessages.add(mData);
                }

                msg.messageRecords = historicalMessages.toArray(new MsgUnitDisplayRecord.MessageData[historicalMessages.size()]);
                sendSolarnetControlMessage(msg);
            } catch (Exception|Error e) {
                // On failure nothing is sent.
                Log.error("CLIENT_CONNECTION", e);
            }
        }

		@Override
		public void reportConnectedness(MsgReportConnectedness msg) {
			if(msg.query) {
				// Runs on the I/O pool. Each requested unit ID maps to its outage list over
				// [startDate, endDate], as built by processConnectednessReport.
				SolarNetServer.ioThreadPool.submit(() -> {
					try {
						long startBenchmark = System.nanoTime();
						HashMap<String, ArrayList<ConnectionReport>> map = new HashMap<>();
						// A request without units gets an empty map rather than no reply.
						if(msg.units == null) {
							Log.warn("CLIENT_CONNECTION", "Connectedness Report requested with no units", loggingTag);
							msg.map = map;
							sendSolarnetControlMessage(msg);
							return;
						}
						for(String unit : msg.units) {
							ArrayList<ConnectionReport> connectionReports = new ArrayList<>();

							// Organization creators may name any unit. Other accounts only units
							// of their own organization, and other IDs end up with an empty list.
							Asset u = null;
							if(account.canCreateOrganizations) {
								u = SolarNetServer.getAsset(unit);
							} else {
								u = organization.getAsset(unit);
							}
							
							// an unknown unit is logged by processConnectednessReport and gets an empty report
							List<UnitConnectednessRecord> records = u != null ? u.getConnectednessRecordsWindow(msg.startDate, msg.endDate) : null;
							// A null unit is logged there and leaves its list empty.
							processConnectednessReport(u, connectionReports, records, msg.startDate, msg.endDate);
							map.put(unit, connectionReports);
						}

						msg.map = map;
						sendSolarnetControlMessage(msg);
						
						long finishBenchmark = System.nanoTime();
						Log.info("CLIENT_CONNECTION", "ClientConnection.reportConnectedness: Assembling the protocol report took %.1fs", (finishBenchmark - startBenchmark) / 1_000_000_000.0);
						
					} catch(Error | Exception e) {
						Log.error("CLIENT_CONNECTION", e);
					}
				});
			}
		}

		@Override
		public void reportDisplayHistory(MsgReportDisplayHistory msg) {
			if(msg.query) {
				// Same structure as reportConnectedness, but for displayed messages, each with a
				// beacon flag as in displayRecords.
				SolarNetServer.ioThreadPool.submit(() -> {
					try {
						long startBenchmark = System.nanoTime();
						HashMap<String, ArrayList<MessageReport>> map = new HashMap<>();
						for(String unit : msg.units) {
							// For ordinary accounts, units outside the organization are skipped
							// and left out of the map.
							if(!account.canCreateOrganizations && organization.getAsset(unit) == null) {
								continue;
							}
							// A unit ID listed twice reuses its list, so its records are appended
							// a second time.
							ArrayList<MessageReport> list = map.get(unit);
							if(list == null) {
								list = new ArrayList<MessageReport>();
							}
							
							List<UnitMessageDisplayRecord> displayRecords = UnitMessageDisplayRecord.getHistoricalRecords(new ObjectId(unit), 0, msg.startDate, msg.endDate);
							
							for(UnitMessageDisplayRecord curRecord : displayRecords) {
								MessageReport message = new MessageReport();
								Annotation[] annotations = curRecord.message.getAnnotations();
								for(Annotation curAnnotation : annotations) {
									if(curAnnotation.type == 0) {
										message.beacon = true;
									}
								}
								message.date = curRecord.date;
								message.message = curRecord.message.getMessageText();
								list.add(message);
								
							}
							
							map.put(unit, list);
						}

						msg.map = map;
						sendSolarnetControlMessage(msg);
						
						long finishBenchmark = System.nanoTime();
						Log.info("CLIENT_CONNECTION", "ClientConnection.reportDisplayHistory: Assembling the protocol report took %.1fs", (finishBenchmark - startBenchmark) / 1_000_000_000.0);
						
					} catch(Error | Exception e) {
						Log.error("CLIENT_CONNECTION", "ClientConnection.reportDisplayHistory error reporting display history data", e);
					}
				});
			}
		}

		@Override
		public void reportSensorPerformance(MsgReportSensorPerformance msg) {
			if(msg.query) {
				// For each ID that is a SmartZone sensor of type 0 or 1, loads its radar records
				// in the window and lists the gaps in them.
				SolarNetServer.ioThreadPool.submit(() -> {
					try {
						long startBenchmark = System.nanoTime();
						HashMap<String, ArrayList<SensorReport>> map = new HashMap<>();
						for(String unit : msg.units) {
							SmartzoneSensor ssr = SmartzoneSensor.getSensor(unit);
							// Unknown IDs are left out of the map, and other sensor types map to
							// an empty list.
							if(ssr != null) {
								ArrayList<SensorReport> list = map.get(unit);
								if(list == null) {
									list = new ArrayList<SensorReport>();
								}

								if(ssr.type == 0) {
									ItsSensorRecord[] dopRecords = DBDopplerRadarRecord.getFullRecordsInWindow(unit, msg.startDate, msg.endDate);
									processRadarReportRecords(unit, list, dopRecords, msg.startDate, msg.endDate);
								} else if(ssr.type == 1) {
									ItsSensorRecord[] sidefireRecords = DBSidefireRadarRecord.getFullRecordsInWindow(unit, msg.startDate, msg.endDate);
									processRadarReportRecords(unit, list, sidefireRecords, msg.startDate, msg.endDate);
								}

								map.put(unit, list);
							}
						}

						msg.map = map;
						sendSolarnetControlMessage(msg);
						
						long finishBenchmark = System.nanoTime();
						Log.info("CLIENT_CONNECTION", "ClientConnection.reportSensorPerformance: Assembling the protocol report took %.1fs", (finishBenchmark - startBenchmark) / 1_000_000_000.0);
					} catch(Error | Exception e) {
						Log.error("CLIENT_CONNECTION", "ClientConnection.reportSensorPerformance error reporting display history data", e);
					}
				});
			}
		}
		
		/**
		 * Adds a SensorReport for each gap between consecutive record timestamps that exceeds
		 * 1000000, stamped with the earlier record's time. For example, timestamps 0, 500000 and
		 * 2000000 give one report of length 1500000 at time 500000. The records are taken in array
		 * order.
		 */
		private void processRadarReportRecords(String unit, ArrayList<SensorReport> sensorReports, ItsSensorRecord[] records, long startDate, long endDate) {
			long gapInRecords = 0;
			long lastTimestamp = 0;
			
			if(records != null) {
				final int numRecords = records.length;
				for(int i = 0; i < numRecords; i++) {
					if(i > 0) {
						gapInRecords = records[i].timestamp - lastTimestamp;
						// report gaps between consecutive records that exceed the threshold
						if(gapInRecords > 1000000L) {
							// The first record has no predecessor, so it never produces a gap.
							SensorReport gapReport = new SensorReport();
							gapReport.disconnectLength = gapInRecords;
							gapReport.time = lastTimestamp;
							gapReport.unit = unit;
							sensorReports.add(gapReport);
						}
					}
					lastTimestamp = records[i].timestamp;
				}
			}
		}

		/**
		 * Turns connectedness records into outage reports. The state starts as connected: a
		 * disconnected record opens an outage at its time, and the next connected record closes it
		 * with the gap length. For example, (t=100, down) then (t=160, up) gives one report at 100
		 * lasting 60. An outage still open at the end runs to endDate.
		 */
		private void processConnectednessReport(Asset unit, ArrayList<ConnectionReport> summaries, List<UnitConnectednessRecord> records, long startDate, long endDate) {
			if(unit == null) {
				Log.error("CLIENT_CONNECTION", "Problem with simple report, unit not found %s", unit);
				return;
			}
			
			// Starting as connected means leading connected records produce nothing.
			boolean connected = true;
			long lostConnectionDate = 0;
			
			for(UnitConnectednessRecord r : records) {
				try {
					ConnectionReport curReport = new ConnectionReport();
					curReport.unit = unit.getName();
					
					// Repeated disconnected records keep the first one's time, because only the
					// change of state is acted on.
					if(r.connected && !connected) {
						// connection restored
						curReport.connected = true;
						curReport.time = lostConnectionDate;
						curReport.disconnectLength = r.time - lostConnectionDate;
						connected = true;
						summaries.add(curReport);
					} else if(!r.connected && connected) {
						// lost contact
						lostConnectionDate = r.time;
						connected = false;
					}
					
				} catch (Exception | Error ex) {
					Log.error("CLIENT_CONNECTION", unit != null ? unit.getLoggingID() : new StringBuilder(100).append("[unknown unit ").append(r.unitID).append("] ").toString(), ex);
				}
			}
			
			// still disconnected at the end of the window
			if(connected == false) {
				// The open outage is reported as not connected, with its length measured up to
				// endDate.
				ConnectionReport curReport = new ConnectionReport();
				curReport.connected = false;
				curReport.time = lostConnectionDate;
				curReport.disconnectLength = endDate - lostConnectionDate;
				summaries.add(curReport);
			}
		}
		
		
		/**
		 * Answers metadata queries for a unit or for an organization, where "[current]" means the
		 * session's own. On request it also downloads the listed archives in parallel, but only
		 * entries whose URL the archiver already holds for that sensor. Downloads run on
		 * webDownloadThreadPool, each filling its own slot of data and signalling the Fence. After
		 * up to 60 seconds, the non-null results are packed in order. The reply always goes back
		 * with both request flags cleared.
		 */
		@Override
		public void sensorArchive(MsgSensorArchive msg) {
			try {
				if(msg.queryMetadata) {

					if(msg.unitID != null) {

						if(debug) {
							Log.info("CLIENT_CONNECTION", "Getting sensor archives for unit %s", msg.unitID);
						}

						msg.metadata = SolarNetServer.getSensorArchiver().getSensorMetadata(msg.unitID);
					}
					// When both unitID and orgID are given, the organization's metadata replaces
					// the unit's.
					if(msg.orgID != null) {
						
						if(debug) {
							Log.info("CLIENT_CONNECTION", "Getting sensor archives for organization %s", msg.orgID);
						}
						String org_id = msg.orgID;
						if("[current]".equals(msg.orgID)) {
							org_id = organization.id.toString();
						}

						msg.metadata = SolarNetServer.getSensorArchiver().getOrgSensorsMetadata(org_id);
						msg.metadataPresent = true;
					}
				}

				if(msg.fetchArchives) {
					// Only archives that the server itself recorded for their sensor are fetched.
					if(msg.metadata != null) msg.metadata.removeIf(md -> SolarNetServer.getSensorArchiver().getSensorMetadata(md.sensorID).stream().noneMatch(known -> known.b2URL.equals(md.b2URL)));
					// An empty or filtered-out list fetches nothing, and the reply has no
					// archives.
					if(msg.metadata != null && msg.metadata.size() > 0) {
						// The Fence is built over the same metadata the tasks later report as
						// completed.
						Fence fence = new Fence(msg.metadata);
						byte data[][] = new byte[msg.metadata.size()][];
						int index = 0;
						for(ArchivedSensorMetadata md : msg.metadata) {
							// Each task gets its own index, so tasks write to distinct slots
							// without locking.
							final int array_position = index;
							SolarNetServer.webDownloadThreadPool.submit(() -> {
								byte[] result = new byte[md.compressedSize];
								try {
									URL url = new URL(md.b2URL);
									try (InputStream input = url.openStream()){
										int ret;
										int bytesRead = 0;
										// read may return fewer bytes than asked for, so the loop
										// runs until compressedSize bytes have arrived. An early
										// end of stream leaves the slot null.
										while(bytesRead < md.compressedSize){
											ret = input.read(result, bytesRead, md.compressedSize - bytesRead);
											if(ret == -1) {
												// failed
												data[array_position] = null;
												fence.completed(md);
												return;
											}
											bytesRead += ret;
										}
									}
									
									// Success!
									data[array_position] = result;
									fence.completed(md);
								} catch(Exception | Error ex) {
									Log.error("CLIENT_CONNECTION", new StringBuilder(100).append("Unable to retrieve ").append(md.b2URL).toString(), ex);
									data[array_position] = null;
									fence.completed(md);
								}
							});
							index++;
						}
						// false means not every task reported within 60000 ms. Nothing is attached
						// then.
						if(fence.waitForCompletion(60000)) {
							int count = 0;
							for(byte[] d : data) {
								if(d != null) {
									count++;
								}
							}
							byte payload[][] = data;
							// Failed slots are dropped. For example, with three archives and the
							// second one failing, the payload holds the first and the third.
							if(count < data.length) {
								payload = new byte[count][];
								int pos = 0;
								for(int i = 0; i < data.length; i++) {
									if(data[i] != null) {
										payload[pos++] = data[i];
									}
								}
							}
							msg.archivesPresent = true;
							msg.compressedArchives = payload;
						} else {
							Log.error("CLIENT_CONNECTION", "%s Unable to fetch the archives!", loggingTag);
						}
					} else {
						Log.warn("CLIENT_CONNECTION", "%s.sensorRecords: archive fetch request but the metadata list is empty", loggingTag);
					}
				}
				// Both flags are cleared so that the echoed message reads as an answer.
				msg.queryMetadata = false;
				msg.fetchArchives = false;
				sendSolarnetControlMessage(msg);
			} catch(Exception | Error ex) {
				warn(ex);
			}
		}
		
		@Override
		public void solarTrakUnitData(MsgSolarTrakUnitData msg) {
			// Answered only when the open unit is a SolarTrakUnit and the message is a query.
			// Otherwise there is no reply.
			if(unit instanceof SolarTrakUnit) {
				if(msg.query) {
					sendSolarnetControlMessage(((SolarTrakUnit)unit).getUnitDataMsg());
				}
			}
		}
		
		@Override
		public void radarSensorProxy(MsgRadarSensorProxy msg) {
			// The action is chosen by the first flag set: startup, teardown, data, then state
			// request. The reply is always a new message whose result string comes from
			// RadarSensorProxy. With no flag set, the reply goes out with result unset.
			MsgRadarSensorProxy ret = new MsgRadarSensorProxy();
			if(msg.isStartup) {
				Log.info("CLIENT_CONNECTION", "%s.radarSensorProxy setup to port %d", loggingTag, msg.port);
				ret.result = radarProxy.setupProxy(msg.port);
				Log.info("CLIENT_CONNECTION", "%s.radarSensorProxy setup to port %d result: %b", loggingTag, msg.port, ret.result);
			} else if(msg.isTeardown) {
				Log.info("CLIENT_CONNECTION", "%s.radarSensorProxy tear down proxy", loggingTag);
				ret.result = radarProxy.tearDownProxy();
			} else if(msg.isDataPacket) {
				ret.result = radarProxy.sendProxyData(msg.data);
			} else if(msg.connectionStateRequest) {
				ret.result = radarProxy.isConnected();
			}
			try {
				client.solarnetControlProtocol.sendMessage(ret);
			} catch (Exception | Error e) {
				Log.warn("CLIENT_CONNECTION", "%s Couldn't send the radar sensor proxy message to the client.", loggingTag);
				warn(e);
			}
		}
		
		@Override
		public void smartZoneDemo(MsgSmartZoneDemo msg) {
			// Creates, deletes or resets a demo organization. Creation makes the organization
			// (retrying once), its user and all the demo assets, and reports progress through
			// updateClient. Deletion removes the assets, accounts, library and organization. Reset
			// deletes the assets and creates them again. Each path ends by replying with result
			// "success" or "failed: " plus the exception message.
			if(msg.create) {
				try {
					updateClient(msg.orgName, "Creating the organization");
					SmartZoneDemoBase demoBase = new SmartZoneDemoBase();
					MsgCreateOrganization mco = demoBase.getOrgCreateMessage(msg.orgName, msg.validDays);
					String orgID;
					try {
						orgID = SolarNetServer.createOrganization(mco).id.toString();
					} catch(Exception e) {
						Log.warn("CLIENT_CONNECTION", e);
						// try again
						orgID = SolarNetServer.createOrganization(mco).id.toString();
					}
					// The organization object is fetched again by the ID just created.
					Organization org = SolarNetServer.getOrganizationById(orgID);
					
					msg.orgID = orgID;
					
					updateClient(msg.orgName, "Creating the user account");
					MsgCreateAccount mca = demoBase.getUserCreateMessage(orgID);
					org.addUser(mca);
					
					createSmartZoneAssets(demoBase, orgID, org);

					msg.result = "success";
				} catch (Exception e) {
					e.printStackTrace();
					msg.result = "failed: "+e.getMessage();
				}
				
				sendSolarnetControlMessage(msg);
			} else if(msg.delete) {
				try {
					Organization org = SolarNetServer.getOrganizationById(msg.orgID);
					// send back just to check for the name
					msg.orgName = org.name;
					
					// Assets go first, while the organization record they are looked up from still
					// exists.
					deleteSmartZoneAssets(org);
					UserAccount.delete(msg.orgID);
					SolarNetLibrary.delete(org.library.id);

					Organization.delete(msg.orgID);
					msg.result = "success";
				} catch(Exception e) {
					msg.result = "failed: "+e.getMessage();
				}
				
				sendSolarnetControlMessage(msg);
			} else if(msg.reset) {
				// A reset keeps the organization and its accounts and rebuilds only the assets.
				try {
					Organization org = SolarNetServer.getOrganizationById(msg.orgID);
					
					deleteSmartZoneAssets(org);

					SmartZoneDemoBase demoBase = new SmartZoneDemoBase();
					createSmartZoneAssets(demoBase, msg.orgID, org);

					msg.result = "success";
				} catch(Exception e) {
					msg.result = "failed: "+e.getMessage();
				}
				
				sendSolarnetControlMessage(msg);
			}
		}
		
		private void updateClient(String orgName, String state) {
			MsgSmartZoneDemo status_msg = new MsgSmartZoneDemo();
			// status marks this as a progress update rather than the final result.
			status_msg.status = true;
			status_msg.result = "Creation of "+orgName+" in progress: "+state;
			sendSolarnetControlMessage(status_msg);
		}
		
		/**
		 * Removes an organization's jobsites, scenarios and units, its board records with their
		 * asset data, and its library. For each SmartZone sensor it also removes transient
		 * readings and demo radar simulators, and finally all the sensors.
		 */
		private void deleteSmartZoneAssets(Organization org) {
			JobsiteMessageDBContainer.removeJobsitesForOrg(org.id.toString());
			ScenarioMessageDBContainer.removeScenariosForOrg(org.id.toString());
			List<Asset> assets = org.getUnitList();
			for(Asset a : assets) {
				org.removeAsset(a);
			}
			List<MessageBoardInfo> boards = MessageBoardInfo.getMbsForOrg(org.id.toString());
			for(int i=0; i < boards.size(); i++) {
				// Only boards with an assetDataID have asset data to delete.
				if (boards.get(i).assetDataID != null) AssetData.delete(boards.get(i).assetDataID.toString());
			}
			MessageBoardInfo.deleteMbsForOrg(org.id.toString());
			SolarNetLibrary.delete(org.library.id);
			
			// Per-sensor cleanup runs before removeSensors deletes the sensor records themselves.
			SmartzoneSensor[] sensors = SmartzoneSensor.getSensors(org.id.toString());
			for(int i=0; i < sensors.length; i++) {
				TransientDopplerRadarReading.removeReadings(sensors[i].id);
				TransientSidefireRadarReading.removeReadings(sensors[i].id);
				List<SmartZoneDemoRadarUnit> units = SmartZoneDemoRadarUnit.getRadarSimUnitsForSensor(sensors[i].id);
				for(SmartZoneDemoRadarUnit unit : units) {
					SolarNetServer.smartZoneDemoRadarSim.removeSimulator(unit.id.toString());
					SolarNetServer.stopExternalSensorCollection(SmartzoneSensor.getSensor(sensors[i].id));
				}
				SmartZoneDemoRadarUnit.removeUnits(sensors[i].id);
			}
			SmartzoneSensor.removeSensors(org.id.toString());
		}

		/**
		 * Builds a demo organization's content in a fixed order. Units come first, because the
		 * sensors and sources refer to them by the IDs stored in sensor_name_to_id. Then come
		 * sensors, public sensors, sources through itsDataSources, the group-fetch sensors and
		 * sources, radar simulators, a jobsite, scenarios and library messages. Each stage is
		 * announced to the client.
		 */
		private void createSmartZoneAssets(SmartZoneDemoBase demoBase, String orgID, Organization org) {
			updateClient(org.name, "Creating the demo message boards");

			MsgCreateUnit mcu[] = demoBase.getUnitCreateMessages(orgID);
			Asset[] assets = new Asset[mcu.length];
			for (int i = 0; i < mcu.length; i++) {
				MsgCreateUnit m = mcu[i];
				Asset a = Asset.createOrModify(m);
				assets[i] = a;
			}

			// Boards whose names contain "NS" get no attached sensors
			ArrayList<Asset> sensorAssets = new ArrayList<Asset>();
			for (Asset a : assets) {
				if (!a.getName().contains("NS"))
					sensorAssets.add(a);
				// Every board's name maps to its unit ID, including boards without sensors.
				demoBase.sensor_name_to_id.put(a.getName(), a.getMongoID());
			}

			updateClient(org.name, "Creating the sensors");

			Log.info("CLIENT_CONNECTION", "Creating MB-attached sensors");
			demoBase.createSensors(sensorAssets, org);

			// Create the public sensors
			Log.info("CLIENT_CONNECTION", "Creating public sensors");
			MsgItsDataSources mids = demoBase.getPublicIPSensorCreateMessage(orgID);

			for (MsgItsDataSources.ItsSensor s : mids.sensorCreateList) {

				SmartzoneSensor ss = new PhysicalSensor(SolarNetServer.organizations.get(orgID), s);
				// Public radar sensors are keyed by IP address, as in itsDataSources.
				if ((s.type == 0 || s.type == 1) && s.ipAddress != null
						&& !s.ipAddress.isEmpty()) {
					ss.id = s.ipAddress;
					ArrayList<Integer> availableLanes = new ArrayList<>();
					if (s.type == 1) {
						// Sidefire sensors whose names contain either listed string get lanes 1
						// and 2 as their lane override.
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

			updateClient(org.name, "Creating the data sources");

			Log.info("CLIENT_CONNECTION", "Creating sources");
			mids = demoBase.getSourceCreateMessage(orgID, sensorAssets);
			// Calls the handler directly, so its organization check uses this session's account
			// against the given orgID.
			itsDataSources(mids);

			Log.info("CLIENT_CONNECTION", "Creating public sources");
			mids = demoBase.getPublicIPSourceCreateMessage(orgID);
			itsDataSources(mids);

			updateClient(org.name, "Creating BlueTOAD sensors");
			demoBase.storeBlueToadSensors(orgID);

			updateClient(org.name, "Creating BlueTOAD sources");
			mids = demoBase.getBlueToadSourceCreateMessage(orgID);
			itsDataSources(mids);

			updateClient(org.name, "Creating the radar sensor data simulators");
			Log.info("CLIENT_CONNECTION", "Creating radar simulators");
			SmartZoneDemoRadarUnit[] simulators = demoBase.getRadarSimulators(org.name);
			// Each simulator is saved before it is added to the running simulator.
			for (SmartZoneDemoRadarUnit unit : simulators) {
				unit.save();

				SolarNetServer.smartZoneDemoRadarSim.addSimulator(unit);
			}

			updateClient(org.name, "Creating the demo jobsite");
			Log.info("CLIENT_CONNECTION", "Creating the jobsite");
			JobsiteMessageDBContainer.storeJobsite(orgID, demoBase.createJobsite(orgID));

			updateClient(org.name, "Creating the scenarios");
			Log.info("CLIENT_CONNECTION", "Creating scenarios");
			MsgScenarioList.ScenarioMsg[] scenarioCreateMessages = demoBase.getScenarioCreateMessages(orgID);
			if (scenarioCreateMessages != null) {
				for(MsgScenarioList.ScenarioMsg sc : scenarioCreateMessages) {
					ScenarioMessageDBContainer.storeScenario(orgID, sc);
				}
			}

			updateClient(org.name, "Creating the library messages (this takes about 30 seconds)");
			Log.info("CLIENT_CONNECTION", "Creating library messages");
			// This last stage is the longest, as the status text sent above tells the client.
			demoBase.createLibraryMessages(org);
		}
		@Override
		public void connectionProtocolStats(MsgConnectionProtocolStats msg) {
			Log.info("CLIENT_CONNECTION", "Connection Protocol Statistics Report Requested by: " + account.organizationID);
			// Organization creators only. Other requests are logged and get no reply.
			if (!account.canCreateOrganizations) {
				Log.info("CLIENT_CONNECTION", "Unauthorized request for connection protocol statistics, must be super user");
				return;
			}

			// On the I/O pool, reads the connectedness records since the start time for the secure
			// protocol (0) and the connectionless protocol (1). For each signal strength from 0 to
			// 31 it reports how many readings there were and what percentage were connected. Only
			// records of active message boards count, and a unit's readings count only after its
			// first connected reading with a known strength.
			SolarNetServer.ioThreadPool.submit(() -> {
				try {
					long startFullBenchmark = System.nanoTime();

					// One counter per signal strength from 0 to 31.
					int[] secureConnectedTotal = new int[32];
					int[] secureTotal = new int[32];
					int[] connectionlessConnectedTotal = new int[32];
					int[] connectionlessTotal = new int[32];

					msg.secureReports = new HashMap<>();
					msg.connectionlessReports = new HashMap<>();

					// The last valid strength seen for each unit, used to place readings that have
					// no strength.
					HashMap<String, Integer> secureValidSignals = new HashMap<>();
					HashMap<String, Integer> connectionlessValidSignals = new HashMap<>();

					Calendar cal = Calendar.getInstance();
							
					// Sync up to 5 minute boundary.
					cal.setTimeInMillis(System.currentTimeMillis() - msg.window);

					// Rounds the minute down to a multiple of 5 and leaves seconds and
					// milliseconds alone, so 10:37:42 becomes 10:35:42.
					cal.set(Calendar.MINUTE, 5 * (cal.get(Calendar.MINUTE) / 5));

					long start_time = cal.getTimeInMillis();

					int recordSignalStrength = 0;
					boolean recordConnected = false;
					// Get/Process Secure Records------------------------------------------------------------------------------------------------------
					long startBenchmark = System.nanoTime();
					Iterable<Document> secureRecords = UnitConnectednessRecord.getUnitConnectednessRecordsDirect(0, start_time, true);
					long finishBenchmark = System.nanoTime();
					if(msg.debug) Log.info("CLIENT_CONNECTION", "ClientConnection.connectionProtocolStats: Requesting secure records from DB took %.1fs", (double)(finishBenchmark - startBenchmark)/1000000000.0);

					startBenchmark = System.nanoTime();
					for (Document record : secureRecords) {
						try {
							String unitID = record.getString("u");
							MessageBoard mb = SolarNetServer.messageboards.get(unitID);
							if(mb != null && mb.isActive()) {
								double docSignalStrength = record.getDouble("s");

								recordSignalStrength = (int) docSignalStrength;
								recordConnected = record.getBoolean("c");

								// Make sure the argument is within the expected range.
								if (recordSignalStrength <= 31 && recordSignalStrength >= -1) {
									// A connected reading with a known strength becomes the unit's
									// last valid strength and counts as connected.
									if (recordConnected && recordSignalStrength >= 0) {
										secureValidSignals.put(unitID, recordSignalStrength);
										secureConnectedTotal[recordSignalStrength]++;
										secureTotal[recordSignalStrength]++;
									} else if (secureValidSignals.containsKey(unitID) && !recordConnected && recordSignalStrength >= 0) {
										// A disconnected reading with a known strength adds to the
										// total only, and only once the unit has a last valid
										// strength.
										secureTotal[recordSignalStrength]++;

									} else if (secureValidSignals.containsKey(unitID) && recordSignalStrength <= 0) {

										// A reading without a strength (-1) is counted under the
										// unit's last valid strength.
										if (recordConnected) {
											secureConnectedTotal[secureValidSignals.get(unitID)]++;
											secureTotal[secureValidSignals.get(unitID)]++;
										} else {
											secureTotal[secureValidSignals.get(unitID)]++;
										}
									}
								}
							}
						} catch (Error | Exception e) {
							Log.error("CLIENT_CONNECTION", "connectionProtocolStats Exception in UnitConnectednessRecord Loop ", e);
						}
					}
					finishBenchmark = System.nanoTime();
					if(msg.debug) Log.info("CLIENT_CONNECTION", "ClientConnection.connectionProtocolStats: Parsing secure records took %.1fs", (double)(finishBenchmark - startBenchmark)/1000000000.0);

					startBenchmark = System.nanoTime();
					recordSignalStrength = 0;
					recordConnected = false;

					// Get/Process ConnectionLess Records----------------------------------------------------------------------------------------------
					Iterable<Document> connectionlessRecords = UnitConnectednessRecord.getUnitConnectednessRecordsDirect(1, start_time, true);
					finishBenchmark = System.nanoTime();
					if(msg.debug) Log.info("CLIENT_CONNECTION", "ClientConnection.connectionProtocolStats: Requesting connectionless records from DB took %.1fs", (double)(finishBenchmark - startBenchmark)/1000000000.0);

					startBenchmark = System.nanoTime();
					for (Document record : connectionlessRecords) {
						try {
							// The same rules apply to connectionless records, with separate
							// counters and separate last-strength tracking.
							String unitID = (String) record.get("u");
							MessageBoard mb = SolarNetServer.messageboards.get(unitID);
							if(mb != null && mb.isActive()) {
								double docSignalStrength = record.getDouble("s");

								recordSignalStrength = (int) docSignalStrength;
								recordConnected = record.getBoolean("c");

								// Make sure the argument is within the expected range.
								if (recordSignalStrength <= 31 && recordSignalStrength >= -1) {
									if (recordConnected && recordSignalStrength >= 0) {
										connectionlessValidSignals.put(unitID, recordSignalStrength);
										connectionlessConnectedTotal[recordSignalStrength]++;
										connectionlessTotal[recordSignalStrength]++;
									} else if (connectionlessValidSignals.containsKey(unitID) && !recordConnected && recordSignalStrength >= 0) {
										connectionlessTotal[recordSignalStrength]++;

									} else if (connectionlessValidSignals.containsKey(unitID) && recordSignalStrength <= 0) {

										if (recordConnected) {
											connectionlessConnectedTotal[connectionlessValidSignals.get(unitID)]++;
											connectionlessTotal[connectionlessValidSignals.get(unitID)]++;

										} else {

											connectionlessTotal[connectionlessValidSignals.get(unitID)]++;
										}
									}
								}
							}
						} catch (Error | Exception e) {

							Log.error("CLIENT_CONNECTION", "connectionProtocolStats Exception in UnitConnectednessRecord Loop ", e);
						}
					}
					finishBenchmark = System.nanoTime();
					if(msg.debug) Log.info("CLIENT_CONNECTION", "ClientConnection.connectionProtocolStats: Parsing connectionless records took %.1fs", (double)(finishBenchmark - startBenchmark)/1000000000.0);

					//------------------------Generate the final statistics for each signal strength
					for (int sigStrength = 0; sigStrength < 32; sigStrength++) {
						// Each strength from 0 to 31 gets an entry in both maps, even when it has
						// no readings.
						try {
							int secureConTotal = secureConnectedTotal[sigStrength];
							int secureTotalReadings = secureTotal[sigStrength];
							int connectionlessConTotal = connectionlessConnectedTotal[sigStrength];
							int connectionlessTotalReadings = connectionlessTotal[sigStrength];

							if (secureTotalReadings > 0) {
								MsgConnectionProtocolStats.ConnectionStatsReportSimple secureReport = new MsgConnectionProtocolStats.ConnectionStatsReportSimple();
								secureReport.connectionType = 0;
								secureReport.totalReads = secureTotalReadings;
								// For example, 3 connected out of 4 readings gives 75.0. A
								// strength with no readings gets zero reads and 0 percent.
								secureReport.connectionPercentage = (secureConTotal / (double) secureTotalReadings) * 100.0;

								msg.secureReports.put(sigStrength, secureReport);
							} else if (secureTotalReadings == 0) {
								MsgConnectionProtocolStats.ConnectionStatsReportSimple connectionlessReport = new MsgConnectionProtocolStats.ConnectionStatsReportSimple();
								connectionlessReport.connectionType = 0;
								connectionlessReport.totalReads = 0;
								connectionlessReport.connectionPercentage = 0;
								msg.secureReports.put(sigStrength, connectionlessReport);
							}

							if (connectionlessTotalReadings > 0) {
								MsgConnectionProtocolStats.ConnectionStatsReportSimple connectionlessReport = new MsgConnectionProtocolStats.ConnectionStatsReportSimple();
								connectionlessReport.connectionType = 1;
								connectionlessReport.totalReads = connectionlessTotalReadings;
								connectionlessReport.connectionPercentage = (connectionlessConTotal / (double) connectionlessTotalReadings) * 100.0;

								msg.connectionlessReports.put(sigStrength, connectionlessReport);
							} else if (connectionlessTotalReadings == 0) {
								MsgConnectionProtocolStats.ConnectionStatsReportSimple connectionlessReport = new MsgConnectionProtocolStats.ConnectionStatsReportSimple();
								connectionlessReport.connectionType = 1;
								connectionlessReport.totalReads = 0;
								connectionlessReport.connectionPercentage = 0;
								msg.connectionlessReports.put(sigStrength, connectionlessReport);
							}
						} catch (Error | Exception e) {
							Log.error("CLIENT_CONNECTION", "ClientConnection.connectionProtocolStat error generating final statistics ", e);
						}
					}

					//----------------------------------------------------------
					finishBenchmark = System.nanoTime();
					Log.info("CLIENT_CONNECTION", "ClientConnection.connectionProtocolStats: Generating protocol report took %.1fs", (double)(finishBenchmark - startFullBenchmark)/1000000000.0);

					// The request itself is sent back carrying both report maps.
					sendSolarnetControlMessage(msg);

				} catch (Error | Exception e) {
					Log.error("CLIENT_CONNECTION", "connectionProtocolStats Error collecting connection type statstics ", e);
				}
			});
		}

		@Override
		public void connectednessHistory(MsgConnectednessHistory msg) {
			// Ordinary accounts may only ask about their own organization's ID. Other requests are
			// logged and get no reply.
			if (!account.canCreateOrganizations && !organization.id.toString().equals(msg.organization)) {
				Log.info("CLIENT_CONNECTION", "Attempt to request connectedness history from ordinary user %s.%s", account.organization, account.username);
				return;
			}

			// Builds a connectedness history. The window starts msg.window before now, rounded
			// down to a 5 minute mark, and ends now or at msg.endDate. A simple unit request
			// yields outage reports. Otherwise the window is cut into 5 minute buckets that
			// processRecords fills from a unit, from an organization, and, for organization
			// creators, from every unit.
			if (msg.query) {
				Log.info("CLIENT_CONNECTION", "Sending the connectedness history.");

				MsgConnectednessHistory ret = new MsgConnectednessHistory();
				ret.query = false;

				Calendar cal = Calendar.getInstance();

				// Sync up to 5 minute boundary.
				cal.setTimeInMillis(System.currentTimeMillis() - msg.window);

				// Minutes are rounded down to a multiple of 5, as in connectionProtocolStats.
				cal.set(Calendar.MINUTE, 5 * (cal.get(Calendar.MINUTE) / 5));

				long start_time = cal.getTimeInMillis();
				long stop_time = System.currentTimeMillis();

				if (msg.endDate != 0) {
					stop_time = msg.endDate;
				}
				// For example, a start of 10:35:00 and a stop of 11:37:00 give 62 minutes / 5 = 12
				// buckets, and the partial last interval is dropped.
				int bucket_count = (int) ((stop_time - start_time) / (5 * 60000)); // This is (stopTime - startTime, normalized to 5 minute intervals)

				Log.info("CLIENT_CONNECTION", "connectednessHistory: bucket_count == %d", bucket_count);

				ArrayList<MsgConnectednessHistory.OverallReport> summaries = new ArrayList<>(bucket_count);
				ArrayList<MsgConnectednessHistory.SimpleReport> simpleSummaries = new ArrayList<>();

				if (!msg.simple) {
					// Buckets exist only for non-simple requests. Bucket i starts at start_time +
					// i x 300000 ms.
					for (int i = 0; i < bucket_count; i++) {
						summaries.add(new MsgConnectednessHistory.OverallReport());
						summaries.get(i).time = start_time + (i * 5 * 60000L);
					}
				}

				HashMap<String, ArrayList<MsgConnectednessHistory.ConnectednessReport>> map = new HashMap<>();

				if (msg.unit != null && msg.simple) { // user requesting a simple connectedness report for a unit
					// Organization creators may look up any unit, others only units in their
					// organization.
					Asset u = null;
					if (account.canCreateOrganizations) {
						u = SolarNetServer.getAsset(msg.unit);
					} else {
						u = organization.getAsset(msg.unit);
					}

					if (u != null) {
						// Simple reports use the bounded window. The detailed path below reads
						// every record from start_time onward.
						List<UnitConnectednessRecord> records = u.getConnectednessRecordsWindow(start_time, stop_time);

						processRecordsSimple(msg, simpleSummaries, records);
					} else {
						Log.error("CLIENT_CONNECTION", "connectednessHistory: Request for unknown asset %s", msg.unit);
					}
				} else if (msg.unit != null && !msg.simple) { // user requesting connectednessHistory for a unit
					Asset u = null;
					if (account.canCreateOrganizations) {
						u = SolarNetServer.getAsset(msg.unit);
					} else {
						u = organization.getAsset(msg.unit);
					}

					if (u != null) {
						List<UnitConnectednessRecord> records = u.getConnectednessRecords(start_time);

						processRecords(msg, start_time, summaries, map, records);
					} else {
						Log.error("CLIENT_CONNECTION", "connectednessHistory: Request for unknown asset %s", msg.unit);
					}
				}
				if (msg.organization != null && !msg.reportQuery) { // history for an organization
					// Skipped for reportQuery requests. Its records land in the same buckets as
					// any unit records above.
					Organization org = SolarNetServer.getOrganizationById(msg.organization);
					if (org != null) {
						List<UnitConnectednessRecord> records = UnitConnectednessRecord.getOrganizationConnectednessRecords(org.id.toString(), start_time);

						processRecords(msg, start_time, summaries, map, records);
					} else {
						Log.error("CLIENT_CONNECTION", "Unable to find organization %s", msg.organization);
					}
				}
				if (msg.globalQuery && account.canCreateOrganizations) { // connection report for all units, from all orgs.
					// Every unit of every organization goes into the same buckets.
					Log.info("CLIENT_CONNECTION", "processing all units.");
					List<UnitConnectednessRecord> records = UnitConnectednessRecord.getConnectednessRecords(start_time);

					processRecords(msg, start_time, summaries, map, records);
				}

				if (map.size() > 0) {
					msg.reports = new HashMap<String, MsgConnectednessHistory.ConnectednessReport[]>();
					MsgConnectednessHistory.ConnectednessReport[] NULL = new MsgConnectednessHistory.ConnectednessReport[0];
					for (String k : map.keySet()) {
						msg.reports.put(k, map.get(k).toArray(NULL));
					}
				}

				// Only one of the two report lists is filled, according to simple.
				if (msg.simple) {
					ret.simpleReports = simpleSummaries;
				} else {
					ret.summaryReports = summaries;
				}
				ret.window = msg.window;
				ret.query = false;
				ret.summaryOnly = msg.summaryOnly;
				ret.unit = msg.unit;
				ret.organization = msg.organization;
				ret.reportQuery = msg.reportQuery;
				ret.startDate = msg.startDate;
				ret.endDate = msg.endDate;

				// Packet debugging is turned on for this one send only.
				client.solarnetControlProtocol.debugPackets = true;
				sendSolarnetControlMessage(ret);
				client.solarnetControlProtocol.debugPackets = false;

				Log.info("CLIENT_CONNECTION", "finished sending the connectedness history.");
			}
		}
		/**
		 * Common code for processing UnitConnectednessReport lists
		 */
		private void processRecords(
			MsgConnectednessHistory msg,
			long start_time,
			ArrayList<MsgConnectednessHistory.OverallReport> summaries, HashMap<String, ArrayList<MsgConnectednessHistory.ConnectednessReport>> map,
			List<UnitConnectednessRecord> records)
		{
			// For each record, finds its unit and skips unknown ones. The record is added to its 5
			// minute bucket and, unless summaryOnly is set, to the unit's detail list in map. Each
			// record has its own try, so one bad record doesn't end the loop.
			for (UnitConnectednessRecord r:records){
				Asset unit = SolarNetServer.getAsset(r.unitID);
				if (unit==null){
					Log.error("CLIENT_CONNECTION", "UnitConnectednessReport, processRecords: Unable to get unit for id %s", r.unitID);
					continue;
				}

				// map is keyed by the unit's ID, and each list is created on the unit's first
				// record.
				ArrayList<MsgConnectednessHistory.ConnectednessReport> list = map.get(unit.getMongoID());
				if (list==null){
					map.put(unit.getMongoID(), list = new ArrayList<>());
				}
				
				try{
					// For example, a record 12 minutes after start_time goes to bucket 12 / 5 = 2.
					// Records before the start or past the last bucket update no bucket but still
					// get a detail entry.
					int summary_index = (int)((r.time - start_time)/(5l*(long)(60*1000)));
					if (summary_index>=0 && summary_index<summaries.size()){
						MsgConnectednessHistory.OverallReport s = summaries.get(summary_index);
						s.unitCount++;
						if (r.connected) s.connected++;
						else s.notConnected++;

						// Clamped to 0..length-1, so negative strengths count in slot 0 and very
						// large ones in the last slot.
						int signal_strength_index = Math.min(s.signalStrengths.length - 1, Math.max(0, (int)r.signalStrength));

						s.signalStrengths[signal_strength_index] += 1;

						// Connected and unconnected counts are also split by protocol: 1
						// connectionless, 0 secure.
						if (r.connectionType == 1) {
							if (r.connected)
								s.connectionlessSignalStrengthsConnected[signal_strength_index] += 1;
							else
								s.connectionlessSignalStrengthsUnconnected[signal_strength_index] += 1;
						}
						if (r.connectionType == 0) {
							if (r.connected)
								s.secureProtocolSignalStrengthsConnected[signal_strength_index] += 1;
							else
								s.secureProtocolSignalStrengthsUnconnected[signal_strength_index] += 1;
						}
						
						if (r.temperature>-2290.0){
							// Converts with the Fahrenheit-to-Celsius formula, clamps to -40..87
							// and shifts by 40, giving an index from 0 to 127. For example, 212
							// becomes 100, is clamped to 87 and lands at index 127, while 32 lands
							// at index 40.
							int temp = Math.max(-40, Math.min(87, (int)((5.0 * (r.temperature - 32.0)) / 9.0)));
							temp += 40;
							
							if (r.connected)
								s.connectedByTemperature[temp] += 1;
							else
								s.notConnectedByTemperature[temp] += 1;
						}
					}

					// Detail entries copy the record's fields one to one.
					if (msg.summaryOnly==false){
						MsgConnectednessHistory.ConnectednessReport m = new MsgConnectednessHistory.ConnectednessReport();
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
				}catch (Exception | Error ex){
					Log.error("CLIENT_CONNECTION", unit!=null?unit.getLoggingID():("[unknown unit "+r.unitID+"] "), ex);
				}
			}
		}
		/**
		 * Common code for processing UnitConnectednessReport simple lists
		 */
		private void processRecordsSimple(
			MsgConnectednessHistory msg,
			ArrayList<MsgConnectednessHistory.SimpleReport> summaries, 
			List<UnitConnectednessRecord> records)
		{
			// Same outage logic as processConnectednessReport, but an outage still open at the end
			// is closed at msg.endDate.
			if(!msg.simple) {
				Log.warn("CLIENT_CONNECTION", "Processing simple on non simple process request, this should not happen.");
				return;
			}

			boolean connected = true;
			long lostConnectionDate = 0;

			// The unit is looked up again across all organizations by msg.unit.
			Asset unit = SolarNetServer.getAsset(msg.unit);

			if (unit == null){
				Log.error("CLIENT_CONNECTION", "Problem with simple report, unit not found %s", msg.unit);
				return;
			}

			for (UnitConnectednessRecord r:records){
				try{
					MsgConnectednessHistory.SimpleReport curReport = new MsgConnectednessHistory.SimpleReport();

					if(r.connected == true && connected == false) {
						curReport.connected = true;
						curReport.time = lostConnectionDate;
						curReport.disconnectLength = r.time - lostConnectionDate;
						connected = true;

						summaries.add(curReport);
					} else if (r.connected == false && connected == true) {
						lostConnectionDate = r.time;
						connected = false;
					}
				}catch (Exception | Error ex){
					Log.error("CLIENT_CONNECTION", unit!=null?unit.getLoggingID():("[unknown unit "+r.unitID+"] "), ex);
				}
			}

			if(connected == false) {//This unit is currently not connected
				// msg.endDate is used as given, and 0 when the client did not set one.
				MsgConnectednessHistory.SimpleReport curReport = new MsgConnectednessHistory.SimpleReport();
				curReport.connected = false;
				curReport.time = lostConnectionDate;
				curReport.disconnectLength = msg.endDate - lostConnectionDate;
				
				summaries.add(curReport);
			}

			if(records.size() == 0) {//No records: report the whole period as disconnected
				// With no records the whole period from startDate to endDate is one outage.
				// connected is still true then, so this is the only report added.
				MsgConnectednessHistory.SimpleReport curReport = new MsgConnectednessHistory.SimpleReport();
				curReport.connected = false;
				curReport.time = msg.startDate;
				curReport.disconnectLength = msg.endDate - msg.startDate;
				
				summaries.add(curReport);
			}
		}


		/**
		 * Replies to the client with the Digi modem debug output of the unit.
		 */
		@Override
		public void unitSensorDebug(MsgUnitSensorDebug msg)
		{
			// Only modem queries are handled. The reply comes from the I/O pool with the unit's
			// modem debug text in msg.result.
			if(msg.queryDigiModem) {
				SolarNetServer.ioThreadPool.submit(()->{
						String result = unit.getDigiModemDebug();

						msg.result = result;
						sendSolarnetControlMessage(msg);
					});
			}
		}

		// Have the ClientManager deal with all of the TrafficServiceSensorList
		// protocol messages
		@Override
		public void trafficServiceSensorList(MsgTrafficServiceSensor msg)
		{
			// This connection is passed along so that the manager can reply to this client.
			SolarNetServer.trafficServiceClientManager.handleMessage(ClientConnection.this, organization, msg);
		}

        @Override
        public void unitFeatures(MsgUnitFeatures msg)
        {
            // Replies from the I/O pool. Without an open message board there is no reply.
            SolarNetServer.ioThreadPool.submit(()->{
					if (messageBoard != null) {
						msg.hasDopplerRadar = messageBoard.hasActiveDopplerRadar();
						sendSolarnetControlMessage(msg);
					}
				});
        }

        @Override
        public void unitIsSmartZoneSensor(MsgUnitIsSmartZoneSensor msg)
        {
            // Same pattern as unitFeatures, reporting whether the open board is a SmartZone
            // sensor.
            SolarNetServer.ioThreadPool.submit(()->{
					if (messageBoard != null) {
						msg.isSmartZoneSensor = messageBoard.isSmartZoneSensor();
						sendSolarnetControlMessage(msg);
					}
				});
        }
		
        @Override
        public void executionRecordsMonitoring(MsgExecutionRecordsMonitoring msg)
        {
            // Allowed for organization creators, superusers, and accounts of the organization
            // whose name matches the literal. The registration lasts until dispose.
            boolean userCanMonitor = account.canCreateOrganizations ||
                account.isSuperUser ||
                account.organization.getName().equals("SolarTech");
            if (!userCanMonitor) {
                Log.info("CLIENT_CONNECTION", "%s.%s tried to add a connection to the execution-record-monitoring list but lacks authority to do it.", 
                         organization.name, 
                         account.username);
                sendNoPermissionResponse();
            } else {
                addClientToExecutionRecordsMonitoring();
            }
        }

		@Override
		public void partnerFeed(MsgPartnerFeed msg) {
			// Stays null unless a fetch or an update is requested. A message asking for neither
			// gets no reply.
			MsgPartnerFeed responseMsg = null;

			if(msg.fetchInstances) {
				responseMsg = msg;
				responseMsg.instances = PartnerFeedInstanceDBContainer.getPartnerFeedInstances(organization.id.toString());
			}

			if(msg.updates != null) {
				responseMsg = msg;
				// resultStatus is "E" while the updates are stored and becomes "S" once every one
				// of them has been stored.
				responseMsg.resultStatus = "E";
				
				for(PartnerFeedInstancePayload inst : msg.updates) {
					PartnerFeedInstanceDBContainer.storePartnerFeedInstance(organization.id.toString(), inst);
				}
				responseMsg.resultStatus = "S";
			}

			if(responseMsg != null) {
				sendSolarnetControlMessage(responseMsg);
			}

		}

    }

    public void addClientToExecutionRecordsMonitoring()
    {
        // Guarded by the set's own lock, which dispose uses as well when it removes the entry.
        synchronized (SolarNetServer.executionRecordsMonitoringClients) {
            SolarNetServer.executionRecordsMonitoringClients.add(this);
        }
    }

    /**
     * MsgResponse replies go through these helpers. I/O failures are only logged.
     */
    private void sendResponse(boolean success, String reason)
    {
        try {
            MsgResponse msg = new MsgResponse();
            msg.success = success;
            msg.reason = reason;
            client.solarnetControlProtocol.sendMessage(msg);
        } catch (IOException ex) {
            warn(ex);
        }
    }

    /**
     * Same as sendResponse, but the reply also carries the account details.
     */
    private void sendResponse(boolean success, String reason, MsgUserAccount msgUserAccount)
    {
        try {
            MsgResponse msg = new MsgResponse();
            msg.success = success;
            msg.reason = reason;
            msg.account = msgUserAccount;
            client.solarnetControlProtocol.sendMessage(msg);
        } catch (IOException ex) {
            warn(ex);
        }
    }

    /**
     * The one refusal text shared by every permission check in this class.
     */
    private void sendNoPermissionResponse()
    {
        try {
            MsgResponse msg = new MsgResponse();
            msg.success = false;
            msg.reason = "You do not have permission to do the requested operation.";
            client.solarnetControlProtocol.sendMessage(msg);
        } catch (IOException ex) {
            warn(ex);
        }
    }

    public void sendSolarnetControlMessage(SolarNetControlMessage message)
    {
        try {
            // EOFException, such as from a closed stream, is ignored, while other failures are
            // logged as errors.
            client.solarnetControlProtocol.sendMessage(message);
        } catch (EOFException e) {
            // Ignore these.
        } catch (Exception ex) {
            error(ex);
        }
    }
	
	
	/**
	 * Answers info protocol packets for the open unit: configuration variables, time, fonts,
	 * files, commands, and energy and sensor data. Most handlers need a connected messageBoard and
	 * push slow unit calls to the I/O pool. Changes also need canConfigureUnit.
	 */
	class MyInfoDaemon extends InfoPacketHandler 
	{
		@Override 
		public void configurationPacket(InfoConfigurationPacket p)
		{
			// A single variable is handled the same way as one entry of a compact packet.
			processConfigurationVariable(p.getID(), p.getValue(), p.isQuery());
		}
		
		/**
		 * For a connected unit, master units are served through getInfo and putInfo with a
		 * one-entry map, and other units have the request forwarded. For a unit that isn't
		 * connected, only Location, Battery Voltage, Projected Runtime and Battery History are
		 * answered, from stored values. Setting a value needs canConfigureUnit and is silently
		 * ignored otherwise.
		 */
		private void processConfigurationVariable(String id, String value, boolean isQuery)
		{
			if (unit != null && unit.isConnected()) {

				if (unit.debug) Log.info("CLIENT_CONNECTION", "%s: configuration packet for", unit.getLoggingID());

				// A master unit is answered through getInfo and putInfo with a map holding just
				// this variable.
				if (unit.isMaster()){
					HashMap<String,String> values = new HashMap<String,String>();
					values.put(id, value);

					if (isQuery) {
						getInfo(values);
					}
					else if (account.canConfigureUnit) {
						putInfo(values);
					}
				} else {
					// Otherwise the request is sent to the unit, and its answer comes back
					// separately.
					try{
						if (isQuery){
							unit.requestConfigurationVariable(id);
						}else if (account.canConfigureUnit){
							unit.setConfigurationVariable(id, value);
						}
					}catch(IOException ex){
						Log.error("CLIENT_CONNECTION", ex);
					}
				}
			}
			else {
				// Each of these names is checked separately. Any other variable for a disconnected
				// unit gets no reply.
				if ("Location".equals(id)){
					GpsPosition position = unit.getPosition();
					if (position != null) {
						try {
							client.infoProtocol.sendConfiguration("Location", position.toInfoVariableFormat());
						} catch (IOException ex) {
							Log.error("CLIENT_CONNECTION", ex);
						}
					}
					else {
						Log.warn("CLIENT_CONNECTION", "Trying to let the client know about the unit's last known position, but it was null!");
					}
				}

				if ("Battery Voltage".equals(id)){
					sendConfig(id, Double.toString(unit.getBatteryVoltage(false)));
				}
				
				if ("Projected Runtime".equals(id)){
					sendConfig(id, Double.toString(unit.getProjectedRuntime(false)));
				}

				// Only starts the request. The history is sent later, in
				// historicalBatteryVoltageRequestPacket's format.
				if ("Battery History".equals(id)) {
					unit.requestBatteryHistory();
				}
			}
		}    
		
		@Override
		public void compactConfigurationQueryPacket(InfoCompactConfigurationQueryPacket p)
		{
			// getConfigKeys turns the compact IDs into names, and each name is handled as a single
			// query.
			for (String keys:InfoCompactConfigurationPacket.getConfigKeys(p.ids))
				processConfigurationVariable(keys, null, true);
		}
		
		@Override
		public void compactConfigurationPacket(InfoCompactConfigurationPacket p)
		{
			// Every entry in the packet is handled as a set with its own value.
			for (String v:p.variables.keySet())
				processConfigurationVariable(v, p.variables.get(v), false);
		}
		
		@Override
		public void getTimePacket(InfoGetTimePacket p)
		{
			// The unit's answer comes later, so nothing is sent when it is not connected.
			if (messageBoard.isConnected() == false){//send a reply only if we are currently connected to the unit
				return;
			}

			// The time is fetched from the I/O pool so this reading thread keeps going.
			SolarNetServer.ioThreadPool.execute(() -> {
				try{
					// A negative time means the unit gave none, and nothing is sent. Milliseconds
					// are divided by 1000 into the seconds the reply carries.
					long time = messageBoard.fetchUnitTime();
					if (time >= 0)
						client.infoProtocol.setTime(time / 1000l, messageBoard.getTimeZone().getID());
				}catch(Exception ex){
					warn(ex);
				}
			});
		}
		
		@Override
		public void setTimePacket(InfoSetTimePacket p)
		{
			// Needs canConfigureUnit and a connected unit. Otherwise the packet is dropped without
			// a reply.
			if (!account.canConfigureUnit)
				return;

			if (messageBoard.isConnected() == false){//only set the time if we are currently connected to the unit
				return;
			}

			// The packet's time is in seconds, and x1000 gives milliseconds.
			final long new_time = p.getTime()*1000l;
	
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
			if (!account.canConfigureUnit)
				return;

			// Permission is checked but the connection is not. The limits go to the board as
			// given.
			messageBoard.setLegacyPhotocellLimits(p.getMin(), p.getMax());
			SolarNetLog.log(organization, account, unit, "config", "Set photocell limits to %d - %d", p.getMin(), p.getMax());
		}
		
		@Override
		public void setSolarPanelOrientationPacket(InfoSetSolarPanelOrientationPacket p)
		{
			if (!account.canConfigureUnit)
				return;

			messageBoard.setSolarPanelOrientation(p);
			// Orientation 0 is logged as raised and any other value as lowered.
			SolarNetLog.log(organization, account, unit, "config", "Set the Solar Panel orientation to %s", 
				p.getOrientation()==0? "Raised (collecting)": "Lowered (cleaning)");
		}
		
		@Override
		public void fontListRequestPacket(InfoFontListRequestPacket p)
		{
			//Send no reply if we are not currently connected to the unit.
			if(unit.isConnected() == false || messageBoard == null) {
				return;
			}

			// The font list is only requested here. Unconnected units and non-board units get no
			// reply.
			messageBoard.requestFontList();
		}
		
		@Override
		public void fontListPacket(InfoFontListPacket p)
		{
			if (!account.canConfigureUnit)
			{
				sendNoPermissionResponse();
				return;
			}
			
			try{
				// The permission check and any refusal happen here. The change of font set then
				// runs on the I/O pool.
				final String font_set = p.getText();
				
				SolarNetServer.ioThreadPool.execute(()->{
					SolarNetLog.log(organization, account, unit, "config", "Changing Font Set");
					messageBoard.setCurrentFontSet(font_set);
				});
			}catch(Exception ex){
				Log.error("CLIENT_CONNECTION", ex);
			}
		}
		
		@Override
		public void setSecretPacket(InfoSetSecretPacket p)
		{
			if (!account.canConfigureUnit)
				return;

			SolarNetLog.log(organization, account, unit, "config", "Changed the communications passphrase.");
			Log.info("CLIENT_CONNECTION", "%s: changed comm passphrase", unit.getName());
			try{
				// The secret arrives as bytes and is decoded as UTF-8.
				messageBoard.setCommunicationsPassphrase(new String(p.getSecret(),"UTF-8"));
			}catch(UnsupportedEncodingException ex){
				Log.error("CLIENT_CONNECTION", ex);
			}
		}
		
		@Override
		public void fontsDigestRequestPacket(InfoFontsDigestRequestPacket p)
		{
			// No connection or permission check before the request is passed on.
			messageBoard.requestFontsDigest();
		}
		
		@Override
		public void fontsDescriptionRequestPacket(InfoFontsDescriptionRequestPacket p)
		{
			if(unit.isConnected() == false || messageBoard == null) {
				return;
			}

			SolarNetServer.ioThreadPool.execute(()->{
				// requestIsForNtcipFonts chooses which font set is described.
				InfoFontsDescriptionPacket description = new InfoFontsDescriptionPacket(messageBoard.getFontsDescription(p.requestIsForNtcipFonts()));

				try{
					client.infoProtocol.send(description);
				}catch(Exception ex){
					warn(ex);
				}
			});
		}
		
		@Override
		public void getFontPacket(InfoGetFontPacket p)
		{
			SolarNetServer.ioThreadPool.execute(()->{
				DisplayFont font = messageBoard.getFont(p.fontName);
				try{
					// The font is written into memory first so its size can be sent ahead of its
					// bytes.
					ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
					font.write(out);
					client.infoProtocol.sendFont(p.fontName, out.size(), out.toByteArray());
				}catch(Exception ex){
					warn(ex);
				}
			});
		}
		
		@Override
		public void rebootPacket(InfoRebootPacket p) {
			if (!account.canConfigureUnit)
				return;
			
			if (!messageBoard.isConnected())
				return;
			
			try {
				SolarNetLog.log(organization, account, messageBoard, "config", "Rebooted the unit.");
				Log.info("CLIENT_CONNECTION", "Rebooted %s : %s", organization.name, messageBoard.unitName);
				messageBoard.rebootUnit();
			} catch (Exception ex) {
				warn(ex);
			}
		}
		
		
		@Override
		public void configurationNotificationPacket(InfoConfigurationNotificationPacket p) {
			// Only calls wantsNotification on the packet, and nothing is sent.
			p.wantsNotification();
		}
		
		
		@Override
		public void fileManagementPacket(InfoFileManagementPacket p) {
			
			// Needs both canConfigureUnit and a connected board. Otherwise there is no reply.
			if (!(account.canConfigureUnit && messageBoard.isConnected()))
				return;
			
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					InfoFileManagementPacket r = messageBoard.fileManagement(p);
					
					if( messageBoard.debug ) Log. info( "CLIENT_CONNECTION", "%s.fileManagementPacket(%s): got back %s", unit.getLoggingID(), p, r );
					// The unit's answer is passed straight on.
					if (r != null) {
						client.infoProtocol.send(r);
					} else {
						// no answer from the unit: send the request back with action 11 and no data
						p.setAction(11);
						p.setData(new byte[0]);
						client.infoProtocol.send(p);
					}
				}
				catch (Exception ex) {
					warn(ex);
				}		
			});
		}



		@Override
		public void commandPacket(InfoCommandPacket p) {
			if (!account.canConfigureUnit) {
				Log.warn("CLIENT_CONNECTION", "commandPacket(%s) but %s can't configure the unit!", p, account.username);
				return;
			}
			
			if (!messageBoard.isConnected())
				return;
			
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					String command = p.getCommand();
					// These two commands turn on forwarding of the unit's debug logs to this
					// client, through debugLogs.
					if ("Send Logs".equals(command) || "Send Forensic Logs".equals(command)) {
						wantsDebuggingLogsFromUnit = true;
					}
					
					// A null result means the unit gave no answer, and nothing is sent.
					InfoCommandPacket result = messageBoard.command(p);
					
					if (result != null)
						client.infoProtocol.send(result);
				} catch (Exception ex) {
					warn(ex);
				}
			});
		}


		@Override
		public void radarBinaryPacket(InfoRadarBinaryPacket p) {
			if (!messageBoard.isConnected())
				return;

			try {
				// Passes the delete-after-download flag to the unit. radarBinary forwards the
				// data.
				messageBoard.requestRadarBinaryData(p.deleteAfterDownload);
			} catch (Exception ex) {
				warn(ex);
			}
		}


		@Override
		public void emsDataLogRequestPacket(InfoEmsDataLogRequestPacket p) {
			if (!messageBoard.isConnected())
				return;

			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					// The report is built on the I/O pool from the requested series and limits. A
					// null report sends nothing.
					InfoEmsDataLogPacket report = messageBoard.getEnergyReport(p.batteryVolts, p.batteryWatts, p.solarVolts, p.solarWatts, p.limit, p.coalesceCount);
					
					if (report != null) {
						client.infoProtocol.send(report);
					}
				} catch (Exception ex) {
					warn(ex);
				}
			});
		}

		
		
		@Override
		public void emsCurrentDataRequestPacket(InfoEmsCurrentDataRequestPacket p) {
			try {
				// No connection check. The unit's stored energy data is sent when there is any.
				InfoEmsCurrentDataPacket data = unit.getEnergyData(false);

				if (data != null) {
					client.infoProtocol.send(data);
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}


		@Override
		public void sensorLogRequestPacket(InfoSensorLogRequestPacket p) {
			// Recorded before the request goes out, so the sensorLogs callbacks know that a reply
			// is wanted and from when.
			wantSensorLogs = p.requestDate;

			try {
				messageBoard.requestSensorLogs(p.requestDate);
			} catch (Exception ex) {
				warn(ex);
			}
		}

		@Override
		public void historicalBatteryVoltageRequestPacket(InfoHistoricalBatteryVoltageRequestPacket p) {
			try {
				// The history is sent as a comma-joined Battery History configuration value.
				double history[] = unit.getBatteryHistory();
				sendConfig("Battery History", Utilities.join(",", history));
			}
			catch (Exception e) {
				warn(e);
			}
		}
	}

	/** The client's last message put into the unit's working library, which a set-message packet after it waits for. */
	private volatile java.util.concurrent.Future<?> messageInsertion;

	/** Waits until the unit has the message the client put before, so it is that message that is shown. */
	private void awaitMessageInsertion() {
		// Reads the field once, since a new insertion may replace it. Only the latest insertion is
		// waited for, and a failed insertion is logged before the caller goes on.
		java.util.concurrent.Future<?> f = messageInsertion;
		try {
			if (f != null) f.get();
		} catch (Exception ex) {
			warn(ex);
		}
	}

	/**
	 * Serves the unit's own message libraries over the embedded librarian protocol. Every request
	 * first needs a connected messageBoard. Unit calls run on the I/O pool and answer with the
	 * item, an acknowledgement, or an error code: 200 for missing permission, 201 for a failed
	 * operation, 17 when the unit returns no message.
	 */
	class MyLibrarian extends LibrarianPacketHandler {

		/**
		 * Sends error 2 and returns true when the unit is not connected, so the caller can return
		 * at once.
		 */
		private boolean abortIfNotConnected() {
			if (!messageBoard.isConnected()) {
				try {
					client.librarianProtocol.sendError(2, "Not connected to the unit.");
				} catch (IOException ex) {
					warn(ex);
				}
				return true;
			}
			return false;
		}

		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p) {
			if (abortIfNotConnected())
				return;

			// The Future is kept so that later set-message packets wait for this insertion to
			// finish.
			messageInsertion = SolarNetServer.ioThreadPool.submit(() -> {
				try {
					com.seltanex.formats.Sequence message = p.getItem();



					com.seltanex.formats.Sequence library_item = null;

					// users who can't create messages may only send messages identical to ones in their library
					if (!account.canCreateMessages) {
						// Without canCreateMessages, the message must equal the library copy with
						// the same title.
						library_item = account.library.findMessage(message.getTitle());
					}


					// A title missing from the library gives null, and the message is then
					// refused.
					if (!account.canCreateMessages && !message.equals(library_item)) {
						client.librarianProtocol.sendError(200, "You do not have permission to define a message.");
						SolarNetLog.log(organization, account, messageBoard, "library", "Tried to define message (\"%s\") without permission", message.getTitle());
					} else {
						try {
							// Stored under the empty library name, which the acknowledgement below
							// uses as well.
							messageBoard.putMessage("", message);
							SolarNetLog.log(organization, account, messageBoard, "library", "Defined message \"%s\"", p.getItem().getTitle());
							client.librarianProtocol.acknowledgeInsertion("", p.getItem().getTitle());
						} catch (Exception ex) {
							String error = ex.getMessage();

							Log.warn("CLIENT_CONNECTION", messageBoard.getLoggingID(), ex);
							try {
								// A null exception message is replaced so that the client always
								// gets some text.
								if (error == null) {
									error = "[Internal Error]";
								}
								client.librarianProtocol.sendError(201, error);
							} catch (Exception ex1) {
								Log.warn("CLIENT_CONNECTION", ex1);
							}
						}
					}
				} catch (Exception ex) {
					warn(ex);
				}
			});
		}

		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
			if (abortIfNotConnected())
				return;

			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					// Unlike the plain insertion, this one needs canCreateMessages outright, with
					// no matching against the library.
					if (account.canCreateMessages) {
						try {
							messageBoard.putMessage(p.getLibraryName(), p.getItem());
							SolarNetLog.log(organization, account, messageBoard, "library", "Defined message \"%s\" in \"%s\"", p.getItem().getTitle(), p.getLibraryName());
							client.librarianProtocol.acknowledgeInsertion(p.getLibraryName(), p.getItem().getTitle());
						} catch (Exception ex) {
							try {
								client.librarianProtocol.sendError(201, ex.toString());
							} catch (Exception ex1) {
								Log.warn("CLIENT_CONNECTION", ex1);
							}
						}
					} else {
						client.librarianProtocol.sendError(200, "You do not have permission to define a message.");
						SolarNetLog.log(organization, account, messageBoard, "library", "Tried to define message (\"%s\") without permission", p.getItem().getTitle());
					}
				} catch (IOException ex) {
					warn(ex);
				}
			});
		}


		@Override
		public void itemRequestPacket(LibrarianItemRequestPacket p) {
			if (abortIfNotConnected())
				return;

			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					// The unit's message under the empty library name, as in itemInsertionPacket.
					Sequence item = messageBoard.getMessage("", p.getItemName());

					if (item != null) {
						client.librarianProtocol.sendItem(item);
					} else {
						client.librarianProtocol.sendError(17, "Unable to get message from unit.");
					}
				} catch (Exception ex) {
					warn(ex);
				}
			});
		}


		@Override
		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {
			if (abortIfNotConnected())
				return;

			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					Sequence item = messageBoard.getMessage(p.getLibraryName(), p.getItemName());

					if (item != null) {
						client.librarianProtocol.sendLibraryItem(p.getLibraryName(), item);
					} else {
						client.librarianProtocol.sendError(17, "Unable to get message from unit.");
					}
				} catch (Exception | Error ex) {
					warn(ex);
				}
			});
		}


		@Override
		public void itemListRequestPacket(LibrarianItemListRequestPacket p) {
			if (abortIfNotConnected())
				return;

			try {
				// The item list comes from the library named Working. The answer returns through
				// libraryList, which also sends it as the plain item list.
				messageBoard.requestLibraryList("Working");
			} catch (Exception ex) {
				warn(ex);
			}
		}

		@Override
		public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) {
			if (abortIfNotConnected())
				return;

			try {
				String libraryName = p.getLibraryName();
				messageBoard.requestLibraryList(libraryName);
			} catch (Exception ex) {
				warn(ex);
			}
		}


		@Override
		public void itemDeletionPacket(LibrarianItemDeletionPacket p) {
			if (abortIfNotConnected())
				return;

			// Read before the task is queued, so the task uses the values from this packet.
			final String item = p.getItemName();


			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					if (account.canCreateMessages) {
						messageBoard.deleteMessage("", item);
						SolarNetLog.log(organization, account, messageBoard, "library", "Deleted \"%s\"", item);
						client.librarianProtocol.acknowledgeDeletion("", item);
						// The client gets both an acknowledgement and a deletion notice for the
						// item.
						client.librarianProtocol.deleteItem(item);
					} else {
						client.librarianProtocol.sendError(200, "You do not have permission to delete a message.");
						SolarNetLog.log(organization, account, messageBoard, "library", "Tried to delete message (\"%s\") without permission", item);
					}
				} catch (Exception ex) {
					Log.error("CLIENT_CONNECTION", ex);
					try {
						client.librarianProtocol.sendError(201, "Error deleting message: " + ex);
					} catch (IOException ex1) {
						Log.error("CLIENT_CONNECTION", ex1);
					}
				}
			});
		}


		@Override
		public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p) {
			if (abortIfNotConnected())
				return;

			final String item = p.getItemName();
			final String library = p.getLibraryName();

			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					if (account.canCreateMessages) {
						messageBoard.deleteMessage(library, item);
						SolarNetLog.log(organization, account, messageBoard, "library", "Deleted \"%s\" in \"%s\"", item, library);
						client.librarianProtocol.acknowledgeDeletion(library, item);
						client.librarianProtocol.deleteLibraryItem(library, item);
					} else {
						client.librarianProtocol.sendError(200, "You do not have permission to delete a message.");
						SolarNetLog.log(organization, account, messageBoard, "library", "Tried to delete message (\"%s\") without permission", item);
					}
				} catch (Exception ex) {
					Log.error("CLIENT_CONNECTION", ex);
					try {
						client.librarianProtocol.sendError(201, "Error deleting message: " + ex);
					} catch (IOException ex1) {
						Log.error("CLIENT_CONNECTION", ex1);
					}
				}
			});
		}


		/**
		 * Only checks the connection. Nothing is created, and a connected unit gets no reply.
		 */
		@Override
		public void libraryCreationPacket(LibrarianLibraryCreationPacket p) {
			if (abortIfNotConnected())
				return;
		}


		@Override
		public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p) {
			if (abortIfNotConnected())
				return;
		}


		@Override
		public void libraryListRequestPacket(LibrarianLibraryListRequestPacket p) {
			if (abortIfNotConnected())
				return;

			// The list returns through listOfLibraries.
			if (messageBoard != null) {
				try {
					messageBoard.requestListOfLibraries();
				} catch (Exception | Error ex) {
					warn(ex);
				}
			}
		}
	}

	/**
	 * Display driver handler for one sign board, chosen by boardIndex. Most replies go to
	 * client.displayDriverProtocol[boardIndex], while test packets and pixel reports use display
	 * 0.
	 */
	class MyDisplayDriver extends PacketHandler {
		private final int boardIndex;
		
		public MyDisplayDriver(int which) {
			boardIndex = which;
		}
		
		@Override
		public void sequenceQueryPacket(SequenceQueryPacket packet) {
			// Set before the connection check, so later nowPlaying and operationalStatus events
			// are forwarded even when no sequence is sent now.
			wantsDisplayNotifications = true;
			if (!messageBoard.isConnected())
				return;
			
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					// The sequence currently shown is fetched on the I/O pool. A null sequence
					// sends nothing.
					Sequence currentlyPlaying = messageBoard.getCurrentlyPlaying(boardIndex, true);
					if (currentlyPlaying != null) {
						client.displayDriverProtocol[boardIndex].sendSequence(currentlyPlaying);
					}
				} catch (Exception ex) {	
					warn(ex);
				}
			});
		}


		@Override
		public void capabilitiesQueryPacket(CapabilitiesQueryPacket packet) {
			if (!messageBoard.isConnected())
				return;

			SolarNetServer.ioThreadPool.execute(() -> {
				SignPanelDescription d = messageBoard.getSignPanelDescription(boardIndex);

				// A width of -1 means the board has no description, and nothing is sent.
				if (d.boardWidth != -1) {
					try {
						client.displayDriverProtocol[boardIndex].sendCapabilities(d.boardWidth, d.boardHeight, d.frameDelay, d.bitsPerPixel, d.bitsPerColor);
					}
					catch (Exception ex) {
						System.out.println("Error on board " + boardIndex + " and the description is " + d);
						warn(ex);
					}
				}
			});
		}


		@Override
		public void displayIntensityQueryPacket(DisplayIntensityQueryPacket packet) {
		}


		@Override
		public void everythingWorkingPerfectlyPacket(EverythingWorkingPerfectlyPacket packet) {
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					// Falls back to the unit's overall status when no message board is open.
					if( messageBoard != null ) {
						client.displayDriverProtocol[boardIndex].sendSignStatus(messageBoard.getOperationalStatus(boardIndex) );
					}
					else {
						client.displayDriverProtocol[boardIndex].sendSignStatus(unit.getOperationalStatus() );
					}
				}
				catch (Exception e) {
					warn(e);
				}
			});
		}


		@Override
		public void setTestModePacket(SetTestModePacket packet) {
			try {
				// Test packets are always passed to display 0 of the board, whatever boardIndex
				// is.
				messageBoard.sendDisplayDriverPacket(0, packet);
			} catch (IOException ex) {
				warn(ex);
			}
		}


		@Override
		public void testModulePacket(TestModulePacket packet) {
			try {
				messageBoard.sendDisplayDriverPacket(0, packet);
			} catch (IOException ex) {
				warn(ex);
			}
		}

		@Override
		public void pixelFailureReportRequestPacket(PixelFailureReportRequestPacket packet) {
			if (!messageBoard.isConnected())
				return;

			SolarNetServer.ioThreadPool.execute(() -> {
				// true is passed on to getPixelFailureReport. A null report sends nothing.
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
	 * Scheduler handler for one board. Inserting or cancelling schedules needs
	 * canScheduleMessages, and both outcomes are logged. Setting the displayed or the override
	 * message first waits for any pending message insertion, so the new message is already on the
	 * unit.
	 */
	class MyScheduler extends SchedulerPacketHandler {
		
		private final int boardIndex;
		
		public MyScheduler(int boardIndex) {
			this.boardIndex = boardIndex;
		}
		
		@Override
		public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p)
		{
			// Every schedule packet type is handled the same way: logged, and inserted on this
			// board when permitted.
			if (account.canScheduleMessages)
			{
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: "+p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule());
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}

		@Override
		public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p)
		{
			if (account.canScheduleMessages)
			{
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: "+p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule());
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}

		@Override
		public void recurrentPacket(SchedulerRecurrentPacket p)
		{
			if (account.canScheduleMessages)
			{
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: "+p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule());
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}

		@Override
		public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
		{
			if (account.canScheduleMessages)
			{
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: "+p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule());
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}

		@Override
		public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
		{
			if (account.canScheduleMessages)
			{
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: "+p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule());
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}

		@Override
		public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p)
		{
			if (account.canScheduleMessages)
			{
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: "+p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule());
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}

		@Override
		public void cancellationPacket(SchedulerCancellationPacket p)
		{
			if (account.canScheduleMessages)
			{
				// The cancelled schedule is taken from the packet and removed from this board.
				Schedule s = p.getCanceledSchedule();
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Removed schedule: "+s);
				messageBoard.cancelSchedule(boardIndex, s);
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to remove schedule without permission.");
			}
		}
		
		@Override
		public void informationRequestPacket(SchedulerInformationRequestPacket p)
		{
			// Sends nothing unless a connected message board is open.
			if (messageBoard == null || !messageBoard.isConnected()) return;
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					client.schedulerProtocol[boardIndex].sendScheduleList(messageBoard.getScheduleList(boardIndex));
				} catch (Exception ex) {
					warn(ex);
				}
			});
		}
		
		@Override
		public void sequencePacket(SchedulerSequencePacket p)
		{
			if (!messageBoard.isConnected()) return;
			SolarNetServer.ioThreadPool.execute(() -> {
				try
				{
					// Waits for the last insertion so that getMessage finds a message the client
					// has just sent.
					awaitMessageInsertion();
					String m = p.getSequenceTitle();
					Sequence message = messageBoard.getMessage("", m);
					SolarNetLog.log(organization, account, messageBoard, "message", "Set displaying message to \""+m+"\"");
					messageBoard.setDefaultMessage(boardIndex, message, false);
				}
				catch (IOException ex)
				{
					warn(ex);
				}
			});
		}
		@Override
		public void overrideSequencePacket(SchedulerOverrideSequencePacket p)
		{
			if (!messageBoard.isConnected()) return;
			// Unlike sequencePacket, an override needs canScheduleMessages.
			if (account.canScheduleMessages)
			{
				SolarNetServer.ioThreadPool.execute(() -> {
					try
					{
						awaitMessageInsertion();
						String m = p.getSequenceTitle();
						Sequence message = null;
						// An empty or missing title passes a null message to setOverrideMessage.
						if (m != null && !"".equals(m))
						{
							message = messageBoard.getMessage("", m);
						}
						SolarNetLog.log(organization, account, messageBoard, "message", "Set override displaying message to \""+m+"\"");
						messageBoard.setOverrideMessage(boardIndex, message);
					}
					catch (IOException ex)
					{
						warn(ex);
					}
				});
			} else {
				SolarNetLog.log(organization, account, messageBoard, "message", "Tried to set override message without scheduling permission.");
				return;
			}
		}

		@Override
		public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p)
		{
			messageBoard.requestOverrideMessage(boardIndex);
		}

		@Override
		public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p)
		{
			if (!messageBoard.isConnected()) return;
			SolarNetServer.ioThreadPool.execute(() -> {
				try
				{
					// A null title means there is no default message, and nothing is sent.
					String m = messageBoard.getDefaultMessageTitle(boardIndex);
					if (m != null)
					{
						client.schedulerProtocol[boardIndex].setDefaultSequence(m);
					}
				}
				catch (Exception ex)
				{
					warn(ex);
				}
			});
		}
		
		@Override
		public void displayNotificationRequest(SchedulerDisplayNotificationRequestPacket p)
		{
			// Always ends up true: a request asking for no notifications is logged and overridden.
			wantsDisplayNotifications = p.notifyOfMessage;
			
			if (!p.notifyOfMessage) {
				Log.info("CLIENT_CONNECTION", "%s.%s: WTF? display notification request that doesn't want display notifications?", organization, unit.getName());
				wantsDisplayNotifications = true;
			}
			
			if (!messageBoard.isConnected()) return;
			
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					Sequence currentlyPlaying = messageBoard.getCurrentlyPlaying(boardIndex, true);
					if (currentlyPlaying != null) client.displayDriverProtocol[boardIndex].sendSequence(currentlyPlaying);
				} catch (Exception ex) {
					warn(ex);
				}
			});
		}
		
	}
	
	/**
	 * Events protocol handler. Only the two notification requests do anything, sending the open
	 * board's matching source descriptions to accounts that can create messages. Every other
	 * packet is accepted and ignored.
	 */
	class MySourceDaemon implements EventsPacketHandler
	{
		
		@Override
        public void textSourceInformationPacket (EventsTextSourceInformationPacket packet) {}
        
		@Override
        public void graphicsSourceInformationPacket (EventsGraphicsSourceInformationPacket packet) {}
        
		@Override
        public void descriptionPacket (EventsEventDescriptionPacket packet) {}
        
		@Override
        public void subscriptionPacket (EventsFilterPacket packet) {}
		@Override
		public void subscriptionPacket(EventsDataSourceSubscriptionPacket packet) {}
		
		@Override
        public void subscriptionCancellationPacket (EventsFilterCancellationPacket packet) {}
		@Override
		public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket packet) {}
		
		@Override
        public void eventPacket (EventsEventPacket packet) {}
        
		@Override
        public void sourceConnectionRequestPacket (EventsSourceConnectionRequestPacket packet) {}
        
		@Override
        public void displayDriverDescriptionPacket (EventsDisplayDriverDescriptionPacket packet) {}
        
		@Override
        public void dataSourceDescriptionPacket (EventsDataSourceDescriptionPacket packet) {}
        
		@Override
        public void argumentPacket (EventsArgumentPacket packet) {}
        
		@Override
        public void dataRequestPacket (EventsDataRequestPacket packet) {}

		@Override
        public void textDataPacket (EventsTextDataPacket packet) {}

        @Override
        public void graphicsDataPacket (EventsGraphicsDataPacket packet) {}
        
		@Override
        public void sourceUnavailablePacket (EventsSourceUnavailablePacket packet) {}
        
		@Override
        public void notificationPacket (EventsEventSourceNotificationRequestPacket packet)
		{
			if (account.canCreateMessages && messageBoard != null)
			{
				try {
					// Only event descriptions are sent.
					for (EventsPacket p:messageBoard.getAvailableSources()) {
						if (p instanceof EventsEventDescriptionPacket) client.sourceProtocol.send(p);
					}
				} catch (IOException ex) {
					warn(ex);
				}
			}
		}
        
		@Override
        public void notificationPacket (EventsDataSourceNotificationRequestPacket packet)
		{
			if (account.canCreateMessages && messageBoard != null)
			{
				try {
					// Only text and graphics source information is sent.
					for (EventsPacket p:messageBoard.getAvailableSources()) {
						if (p instanceof EventsTextSourceInformationPacket || p instanceof EventsGraphicsSourceInformationPacket) client.sourceProtocol.send(p);
					}
				} catch (IOException ex) {
					warn(ex);
				}
			}
		}
		
		@Override
        public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket packet) {}
        
		@Override
        public void invalidArgumentPacket (EventsInvalidArgumentPacket packet) {}

		@Override
		public void connectionOpened()
		{
		}

		@Override
		public void connectionClosed()
		{
		}

		@Override
		public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket p)
		{
		}
		
	}

	/**
	 * Shared empty array, used as a toArray argument.
	 */
	public static final SolarNetLibrarian[] SNL_NULL_ARRAY = new SolarNetLibrarian[0];
	/**
	 * Serves the server-side libraries: the shared Reference library, and the working library,
	 * which is the account's library while organization is the account's own and the
	 * organization's library after a switch. This object is also the listener registered on those
	 * libraries and forwards their changes through the notify methods. Writes need
	 * canCreateMessages, and Reference writes also need the organization's name to match the
	 * literal.
	 */
	public class SolarNetLibrarian extends LibrarianPacketHandler {
		
		private static final String REFERENCE_LIBRARY_NAME = "Reference";
		private static final String ACCOUNT_LIBRARY_NAME = "Working";
		
		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			try
			{
				if (account.canCreateMessages)
				{
					Sequence message = p.getItem();
					Log.info("CLIENT_CONNECTION", "itemInsertionPacket for message %s in %s's library.", message.getTitle(), organization.name);
					// Picks the working library: the account library in the home organization, the
					// organization library otherwise.
					SolarNetLibrary lib = organization == account.organization ? account.library : organization.library;
					lib.putMessage(message);
					client.solarnetLibrarianProtocol.acknowledgeInsertion("", message.getTitle());
					SolarNetLog.log(organization, account, messageBoard, "library", "Saved the message \"%s\"", message.getTitle());
					// The collaborator is told about the change after the local save and
					// acknowledgement.
					SolarNetServer.solarnetCollaborator.modifiedMessage(organization, message);
				}
				else
				{
					client.solarnetLibrarianProtocol.sendError(200, TR.get("You do not have permission to create messages."));
					SolarNetLog.log(organization, account, messageBoard, "library", "Attempted to create a new message without permission.");
				}
			} catch (Exception ex)
			{
				warn(ex);
			}
		}
		
		public void notifyOfNewMessage(SolarNetLibrary library, Sequence message){
			try{
				// Reference additions go only to the Reference listing. Other additions go to both
				// the plain item list and Working.
				if (library == SolarNetServer.referenceLibrary) {
					client.solarnetLibrarianProtocol.sendLibraryItem(REFERENCE_LIBRARY_NAME, message);
				} else {
					client.solarnetLibrarianProtocol.sendItem(message);
					client.solarnetLibrarianProtocol.sendLibraryItem(ACCOUNT_LIBRARY_NAME, message);
				}
			} catch (Exception ex) { warn(ex); }
		}
		
		public void notifyOfMessageDeletion(SolarNetLibrary library, String messageName){
			try{
				// Deletions from any library other than these three are not forwarded.
				if (library == account.library || library == organization.library) {
					client.solarnetLibrarianProtocol.deleteItem(messageName);
					client.solarnetLibrarianProtocol.deleteLibraryItem(ACCOUNT_LIBRARY_NAME, messageName);
				} else if (library == SolarNetServer.referenceLibrary) {
					client.solarnetLibrarianProtocol.deleteLibraryItem(REFERENCE_LIBRARY_NAME, messageName);
				}
			} catch (Exception ex) { warn(ex); }
		}

		@Override
		public void itemListRequestPacket(LibrarianItemListRequestPacket p)
		{
			try
			{
				SolarNetLibrary lib = organization == account.organization ? account.library : organization.library;
				// Listening starts when the client first lists the library, so later changes are
				// pushed. dispose removes the listener.
				lib.addListener(solarnetLibrarianProtocol);
				client.solarnetLibrarianProtocol.sendItemList(lib.getMessageList());
			} catch (Exception ex) { warn(ex); }
		}

		@Override
		public void itemRequestPacket(LibrarianItemRequestPacket p)
		{
			try
			{
				SolarNetLibrary lib = organization == account.organization ? account.library : organization.library;
				// A missing item is answered through noSuchMessage with the empty library name.
				Sequence item = lib.findMessage(p.getItemName());
				if (item != null)
					client.solarnetLibrarianProtocol.sendItem(item);
				else
					noSuchMessage("", p.getItemName());
			} catch (Exception ex) { warn(ex); }
		}
		@Override
		public void libraryCreationPacket(LibrarianLibraryCreationPacket p)
		{
			try
			{
				SolarNetLog.log(organization, account, messageBoard, "library", "Created the library \"%s\"", p.getLibraryName());		
			}
			catch (Exception ex)
			{
				warn(ex);
			}
		}
	
		@Override
		public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p)
		{
			try
			{
				SolarNetLog.log(organization, account, messageBoard, "library", "Deleted the library \"%s\"", p.getLibraryName());		
			}
			catch (Exception ex)
			{
				warn(ex);
			}		
		}
	
		@Override
		public void libraryListRequestPacket(LibrarianLibraryListRequestPacket p)
		{
			// Only the reference and working libraries are offered.
			try
			{
				String[] list = { "Reference", "Working" };
				client.solarnetLibrarianProtocol.sendLibraryList(list);
			}
			catch (Exception ex)
			{
				warn(ex);
			}
		}
	
		@Override
		public void itemDeletionPacket(LibrarianItemDeletionPacket p)
		{
			try
			{
				if (account.canCreateMessages)
				{
					String item_name = p.getItemName();
					
					SolarNetLibrary library = organization == account.organization ? account.library : organization.library;

					// removeMessage returns the removed message, which is passed to the
					// collaborator.
					Sequence msg = library.removeMessage(item_name);

					client.solarnetLibrarianProtocol.acknowledgeDeletion("", item_name);
					
					SolarNetServer.solarnetCollaborator.modifiedMessage(library, msg);
					Log.info("CLIENT_CONNECTION", "Deleted message \"%s\" in %s's library.", item_name, organization.name);
					SolarNetLog.log(organization, account, messageBoard, "library", "Deleted the message \"%s\"", p.getItemName());
				}
				else
				{
					client.solarnetLibrarianProtocol.sendError(200, TR.get("You do not have permission to delete messages."));
					SolarNetLog.log(organization, account, messageBoard, "library", "Attempted to delete message %s without permission.", p.getItemName());
				}
			}
			catch (Exception ex)
			{
				warn(ex);
			}
		}
	
		@Override
		public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p)
		{
			try
			{
				String libraryName = p.getLibraryName();

				// Only the Reference and Working (or empty) names are served. Any other name gets
				// no reply.
				if ("Reference".equals(libraryName))
				{
					SolarNetServer.referenceLibrary.addListener(solarnetLibrarianProtocol);

					client.solarnetLibrarianProtocol.sendLibraryItemList(libraryName, SolarNetServer.referenceLibrary.getMessageList());
				}
				else if ("Working".equals(libraryName) || "".equals(libraryName))
				{
					// Same library choice and listener registration as itemListRequestPacket.
					SolarNetLibrary library = organization == account.organization ? account.library : organization.library;
					library.addListener(solarnetLibrarianProtocol);
					client.solarnetLibrarianProtocol.sendLibraryItemList(libraryName, library.getMessageList());
				}
			}
			catch (Exception ex)
			{
				warn(ex);
			}
		}
	
		/**
		 * Sends a library's message, or, when the library has none by that name, says so as the
		 * sign's librarian does: a missing message must not be written as an empty item.
		 */
		private void sendLibraryItem(String libraryName, String itemName, Sequence item) throws IOException
		{
			if (item != null)
				client.solarnetLibrarianProtocol.sendLibraryItem(libraryName, item);
			else
				noSuchMessage(libraryName, itemName);
		}

		private void noSuchMessage(String libraryName, String itemName) throws IOException
		{
			// Error code 1 comes first, then a no-such-sequence notice naming the library and
			// item.
			client.solarnetLibrarianProtocol.sendError(1, "No such message \"" + itemName + "\" in library \"" + libraryName + "\"");
			client.solarnetLibrarianProtocol.noSuchSequence(libraryName, itemName);
		}

		@Override
		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p)
		{
			try
			{
				String libraryName = p.getLibraryName();
				String itemName = p.getItemName();
				if (debug)
				{
					Log.info("CLIENT_CONNECTION", "libraryItemRequestPacket for %s.%s",libraryName, itemName);
				}

				// Library names other than these get no reply.
				if ("Reference".equals(libraryName))
				{
					sendLibraryItem(libraryName, itemName, SolarNetServer.referenceLibrary.findMessage(itemName));
				}
				else if ("Working".equals(libraryName) || "".equals(libraryName))
				{
					SolarNetLibrary library = organization == account.organization ? account.library : organization.library;
					sendLibraryItem(libraryName, itemName, library.findMessage(itemName));
				}
			}
			catch (Exception ex)
			{
				warn(ex);
			}
		}
	
		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
		{
			try
			{
				if (account.canCreateMessages)
				{
					String libraryName = p.getLibraryName();
				
					if ("Reference".equals(libraryName))
					{
						// Reference writes from any other organization are dropped without a
						// reply.
						if ("SolarTech".equals(organization.name))
						{
							Sequence item = p.getItem();
							
							// The reference library is not passed to the collaborator.
							SolarNetServer.referenceLibrary.putMessage(item);
							Log.info("CLIENT_CONNECTION", "libraryItemInsertionPacket for message %s in library \"%s\".", item.getTitle(), libraryName);
							SolarNetLog.log(organization, account, messageBoard, "library", "Saved the message \"%s\" in the library \"%s\"", item.getTitle(), libraryName);
						}
					}
					else if ("Working".equals(libraryName) || "".equals(libraryName))
					{
						// The working library is chosen as in itemListRequestPacket.
						SolarNetLibrary library = organization == account.organization ? account.library : organization.library;
						Sequence message = p.getItem(); 
						library.putMessage(message);

						// Acknowledged under both the empty and the Working library name.
						client.solarnetLibrarianProtocol.acknowledgeInsertion("", message.getTitle());
						client.solarnetLibrarianProtocol.acknowledgeInsertion("Working", message.getTitle());
						SolarNetLog.log(organization, account, messageBoard, "library", "Saved the message \"%s\"", message.getTitle());
						SolarNetServer.solarnetCollaborator.modifiedMessage(organization, message);
					}
				}
				else
				{
					client.solarnetLibrarianProtocol.sendError(200, TR.get("You do not have permission to create messages."));
					SolarNetLog.log(organization, account, messageBoard, "library", "Attempted to create a new message in library \"%s\" without permission.", p.getLibraryName());
				}
			}
			catch (Exception ex)
			{
				warn(ex);
			}
		}
	
		@Override
		public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p)
		{
			try
			{
				if (account.canCreateMessages)
				{
					String libraryName = p.getLibraryName();

					if ("Reference".equals(libraryName))
					{
						// Reference deletions have the same organization-name gate as insertions.
						if ("SolarTech".equals(organization.name))
						{
							String itemName = p.getItemName();
							// The reference library is not passed to the collaborator.
							SolarNetServer.referenceLibrary.removeMessage(itemName);
							client.solarnetLibrarianProtocol.acknowledgeDeletion(libraryName, itemName);

							Log.info("CLIENT_CONNECTION", "libraryItemInsertionPacket for message %s in library \"%s\".", itemName, libraryName);
							SolarNetLog.log(organization, account, messageBoard, "library", "Saved the message \"%s\" in the library \"%s\"", itemName, libraryName);
						}
					}
					else if ("Working".equals(libraryName) || "".equals(libraryName))
					{
						SolarNetLibrary library = organization == account.organization ? account.library : organization.library;
						String item_name = p.getItemName();
						// removeMessage's return value goes to the collaborator below.
						Sequence msg = library.removeMessage(item_name);

						// Acknowledged under the empty name and under the name the client used.
						client.solarnetLibrarianProtocol.acknowledgeDeletion("", item_name);
						client.solarnetLibrarianProtocol.acknowledgeDeletion(p.getLibraryName(), item_name);

						SolarNetServer.solarnetCollaborator.modifiedMessage(library, msg);
						Log.info("CLIENT_CONNECTION", "Deleted message \"%s\" in %s's library.", item_name, organization.name);

						SolarNetLog.log(organization, account, messageBoard, "library", "Deleted the message \"%s\"", p.getItemName());
					}
				}
				else
				{
					client.solarnetLibrarianProtocol.sendError(200, TR.get("You do not have permission to delete messages."));
					SolarNetLog.log(organization, account, messageBoard, "library", "Attempted to delete a the message %s in library \"%s\" without permission.", p.getItemName(), p.getLibraryName());
				}
			}
			catch (Exception ex)
			{
				warn(ex);
			}
		}
	
		public void notifyOfLibraryChange(ObjectId id)
		{
			// Any library change resends the sign panel description without font families.
			describeLibrarySignPanelToClient(null, null);
		}
	
		public void notifyOfLibraryCreation(String library_name)
		{
			try
			{
				client.solarnetLibrarianProtocol.createLibrary(library_name);
			}
			catch(Exception ex)
			{
				warn(ex);
			}
		}
	
		public void notifyOfLibraryDeletion(String library_name)
		{
			try
			{
				client.solarnetLibrarianProtocol.deleteLibrary(library_name);
			}
			catch(Exception ex)
			{
				warn(ex);
			}
		}
	}
	@Override
	public void notifyClientOfUnitInfoChanging(Asset unit)
	{
		try
		{
			// The unit's full create message is sent, the same form getUnitList uses.
			MsgCreateUnit msg = unit.getCreateMessage();
			
			// Hide the connection address of SolarComm devices from non-superusers.
			if(unit.isSolarCommDevice() && !account.isSuperUser)
			{
				msg.connectionAddress = "N/A";
			}
			
			sendSolarnetControlMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CLIENT_CONNECTION", ex);
		}
	}
	
	@Override
	public void position(GpsPosition gpsPosition)
	{
		try
		{
			// Each position update is pushed as the Location configuration value.
			client.infoProtocol.sendConfiguration("Location",gpsPosition.toInfoVariableFormat());
		}
		catch (Exception ex)
		{
			warn(ex);
		}
	}

	/**
	 * Handles arrow board pattern and intensity requests on the I/O pool. Queries answer from
	 * arrowBoard. Pattern changes need canScheduleMessages and intensity changes need
	 * canConfigureUnit, and refused requests get no reply.
	 */
	private final class MyArrowBoardHandler extends ArrowBoardPacketHandler
	{
		@Override
		public void pattern(MsgPattern msg)
		{
			SolarNetServer.ioThreadPool.execute(() -> {try
			{
				if (msg.query)
				{
					// The request itself is echoed with query cleared and the current pattern.
					msg.query = false;
					msg.pattern = arrowBoard.getPattern();
					client.arrowboardProtocol.send(msg);
				}
				else
				{
					Log.info("CLIENT_CONNECTION", "Got pattern message " + msg + " for " + unit.getName());
	
					if (account.canScheduleMessages)
					{
						// Pattern numbers index ArrowBoardPatterns.PATTERN_NAMES for the log text.
						SolarNetLog.log(organization, account, unit, "message", "Changed arrow pattern from %s to %s.", ArrowBoardPatterns.PATTERN_NAMES[arrowBoard.getPattern()], ArrowBoardPatterns.PATTERN_NAMES[msg.pattern]);
						// setPattern returns null on success and otherwise an error text, which
						// goes back in MsgArrowBoardError.
						String error = arrowBoard.setPattern(msg.pattern);
						if (error != null)
						{
							MsgArrowBoardError r = new MsgArrowBoardError();
							r.pattern = msg.pattern;
							r.error = error;
							client.arrowboardProtocol.send(r);
						}
					}
				}
			}
			catch (Exception ex)
			{
				Log.error("CLIENT_CONNECTION", ex);
			}});
		}
	
		@Override
		public void intensityControl(MsgIntensityControl msg)
		{
			SolarNetServer.ioThreadPool.execute(() -> {try
			{
				if (msg.query)
				{
					msg.query = false;
					msg.intensity = arrowBoard.getIntensity();
					client.arrowboardProtocol.send(msg);
				}
				else if (account.canConfigureUnit)
				{
					// Applied without any reply.
					arrowBoard.setIntensity(msg.intensity);
				}
			}
			catch (Exception ex)
			{
				Log.error("CLIENT_CONNECTION", ex);
			}});
		}
	}

	/**
	 * Makes new_unit the session's unit. It moves the listener from the old unit, clears
	 * messageBoard and arrowBoard and sets them again from the new unit's type, then tells the
	 * client. For an active, connected unit that is ready for queries, the position, capabilities,
	 * energy data, runtime, status and current message go out from the I/O pool. For an active
	 * unit that isn't connected, its last position is sent and a reconnect is requested if it
	 * connected within the past week.
	 */
	void setCurrentUnit(Asset new_unit, boolean send_success)
	{
		Asset old_unit = unit;
		
		// The old unit stops sending events here before the new one is attached.
		if(old_unit != null)
		{
			old_unit.removeListener(this);
		}
		
		// Cleared first, so a unit of a different type does not keep the previous board.
		messageBoard = null;
		arrowBoard = null;
		unit = new_unit;

		if (new_unit instanceof MessageBoard)
		{
			messageBoard = (MessageBoard) new_unit;
		}

		if (new_unit instanceof ArrowBoard)
		{
			arrowBoard = (ArrowBoard) new_unit;
		}

		if (new_unit instanceof SolarCommSensor)
		{
			solarCommSensor = (SolarCommSensor) new_unit;
		}
		
		passthroughConnection = false;

		// new_unit must not be null. The listener is added before any reply is sent.
		new_unit.addListener(this);
		
		try
		{
			// The handler path passes true. The carrier start path passes false and sends no
			// MsgResponse.
			if (send_success)
			{
				sendResponse(true, "");
			}

			// The connection state is sent for every unit, active or not.
			MsgUnitConnected conn = unit.getConnectedMessage();

			sendSolarnetControlMessage(conn);

			if ( unit.isActive() )
			{

				if ( unit.isConnected() )
				{
					if (unit.readyToAnswerQueries())
					{
						// The initial state is gathered on the I/O pool, so this method returns
						// right after the requests are queued.
						SolarNetServer.ioThreadPool.execute(() -> {try
						{
							GpsPosition pos = unit.getPosition();

							if ( pos != null )
							{
								sendConfig("Location",pos.toInfoVariableFormat());
							}

							if ( messageBoard != null )
							{
								SignPanelDescription d = messageBoard.getSignPanelDescription(0);
								// Board 0's capabilities are sent only when it has a description,
								// with -1 meaning none.
								if ( d.boardWidth != -1 )
								{
									client.displayDriverProtocol[0].sendCapabilities(d.boardWidth,d.boardHeight,d.frameDelay,d.bitsPerPixel,d.bitsPerColor);
								}

								InfoEmsCurrentDataPacket data = messageBoard.getEnergyData(false);
								if ( data != null)
								{
									client.infoProtocol.send(data);
								}

								sendConfig("Projected Runtime",Double.toString(unit.getProjectedRuntime(false)));

								client.displayDriverProtocol[0].sendSignStatus(messageBoard.getOperationalStatus(0));

								Sequence currently_playing = messageBoard.getCurrentlyPlaying(0, false);
								if(currently_playing != null)
								{
									client.displayDriverProtocol[0].sendSequence(currently_playing);
								}
							}
						}
						catch( Exception ex )
						{
							Log.error("CLIENT_CONNECTION",ex);
						}});
					}

					// Runs whether or not the unit is ready for queries.
					unit.verifyConnection();
				}
				else
				{
					// For an unconnected unit the last known position is still shown.
					GpsPosition pos = unit.getPosition();

					if ( pos != null )
					{
						sendConfig("Location",pos.toInfoVariableFormat());
					}

					unit.verifyStatus();

					try
					{
						// Ask for an immediate reconnect if the last successful
						// connection was less than a week (604800000 ms) ago.
						if ( messageBoard != null
						&& (System.currentTimeMillis() - unit.getLastSuccessfulConnectionTime()) < 604800000L )
						{
							messageBoard.immediateReconnectRequested(null);
						}
					}
					catch (Exception | Error e)
					{
						warn(e);
					}
				}
			}

		}
		catch (Exception | Error ex)
		{
			Log.error("CLIENT_CONNECTION", "Error during the setting of the current unit.", ex);
		}
	}

	// The callback we register with the unit. We forward these along to the
	// client implementation.

	@Override
	public void nowPlaying(int whichDisplay, Sequence message)
	{
		try
		{
			// Unit events are forwarded to the client only after it has asked for display
			// notifications.
			if (wantsDisplayNotifications)
			{
				client.displayDriverProtocol[whichDisplay].sendSequence(message);
			}
		}
		catch (Exception ex)
		{
			warn(ex);
		}
	}

	@Override
	public void lostPower(long timestamp, double voltage, boolean lost)
	{
		MsgLostPower lost_power = new MsgLostPower();
		lost_power.time = timestamp;
		lost_power.voltage = voltage;
		// Expects a message board to be open when the unit reports a power change.
		lost_power.unitId = messageBoard.unitID;
		lost_power.lostPower = lost;

		sendSolarnetControlMessage(lost_power);
	}

	@Override
	public void operationalStatus(int whichDisplay, int status)
	{
		try
		{
			// Gated by the same flag as nowPlaying.
			if (wantsDisplayNotifications)
			{
				client.displayDriverProtocol[whichDisplay].sendSignStatus(status);
			}
		}
		catch (Exception ex)
		{
			Log.warn("CLIENT_CONNECTION", messageBoard.unitName + ": ", ex);
		}
	}

	@Override
	public void unitConnectionChanged(boolean isConnected)
	{
		// Sends the full connection message built from the unit, whatever value isConnected has.
		MsgUnitConnected conn = unit.getConnectedMessage();
		sendSolarnetControlMessage(conn);
	}

	@Override
	public void scheduleAdded(int whichDisplay, Schedule schedule)
	{
		try
		{
			client.schedulerProtocol[whichDisplay].send(schedule);
		}
		catch (Exception ex)
		{
			warn(ex);
		}
	}

	@Override
	public void scheduleRemoved(int whichDisplay, Schedule schedule)
	{
		try
		{
			client.schedulerProtocol[whichDisplay].cancelSchedule(schedule);
		}
		catch (Exception ex)
		{
			warn(ex);
		}
	}

	@Override
	public void unitInfoChanged()
	{
		// Only carrier sessions with an open message board pass the change on.
		if(clientCarrierConnection!=null && messageBoard!=null)
		{
			clientCarrierConnection.unitChanged(messageBoard);
		}
	}

	@Override
	public void defaultMessage(int whichDisplay, String sequenceName)
	{
		try
		{
			client.schedulerProtocol[whichDisplay].setDefaultSequence(sequenceName);
		}
		catch (Exception ex)
		{
			warn(ex);
		}
	}

	@Override
	public void temporaryMessage(int whichDisplay, String libraryName, String sequenceName, int countdown_milliseconds)
	{
		try
		{
			client.schedulerProtocol[whichDisplay].setTemporaryMessage(libraryName, sequenceName, countdown_milliseconds);
		}
		catch (Exception ex)
		{
			warn(ex);
		}
	}

	private void describeLibrarySignPanelToClient(String[] fontFamilies, String fontFamily)
	{
		try
		{
			// Builds a library description for the client: the families given, plus a display size
			// chosen from the organization's active full-matrix boards. Among panels wider than 18
			// and shorter than 60000, the narrowest wins, with ties going to the shortest, and 48
			// x 27 is the default. For example, panels of 96x48, 48x27 and 48x18 give 48x18.
			MsgLibraryDescription d = account.library.getLibraryDescription();
			
			d.fontFamilies = fontFamilies;
			d.fontFamily = fontFamily;

			int w = Integer.MAX_VALUE;
			int h = Integer.MAX_VALUE;
			// A family with none of its fonts in the archive takes the current font sets of
			// the organization's units, as the font archive holds them.
			boolean fontsFromUnits = d.fonts.isEmpty();
			
			for(MessageBoard unit:organization.messageBoards.values())
			{
				// When the library lists no fonts, each active, connected unit adds its current
				// font set.
				if(fontsFromUnits && unit.isActive() && unit.isConnected())
					addCurrentFontSet(d.fonts, unit);
				for(int i=0;i<unit.getSignPanelCount();++i)
				{
					if(unit.isActive() && "fullmatrix".equals(unit.getMessageBoardType(true)))
					{
						SignPanelDescription sp = unit.getSignPanelDescription(i);
						// Only consider boards wider than 18 and shorter than 60000; pick the narrowest, then the shortest.
						if(sp.boardWidth > 18 && sp.boardHeight < 60000)
						{
							// A narrower panel sets both dimensions, so its height replaces the
							// old one even when it is taller.
							if(sp.boardWidth < w)
							{
								w = sp.boardWidth;
								h = sp.boardHeight;
							}
							else if(sp.boardWidth == w)
							{
								if(sp.boardHeight < h)
									h = sp.boardHeight;
							}
						}
					}
				}
			}
			
			// Still MAX_VALUE means no panel qualified.
			if(w != Integer.MAX_VALUE)
			{
				d.width = w;
				d.height = h;
			}
			else
			{
				d.width = 48;
				d.height = 27;
			}
			
			client.solarnetControlProtocol.sendMessage(d);
		}
		catch(Exception ex)
		{
			warn(ex);
		}
	}

	/** Adds the unit's current font set to fonts, fetching into the font archive what it lacks. */
	private static void addCurrentFontSet(ArrayList<FontDescriptionBlock> fonts, MessageBoard unit)
	{
		FontDescriptionBlock[] unitFonts = unit.getFontsDescription(false);
		// A null description adds nothing.
		if(unitFonts == null)
			return;
		for(FontDescriptionBlock b : unitFonts)
		{
			// Only fonts in the unit's current set are added.
			if(!b.currentFontSet)
				continue;
			// A font the unit sends is filed in the archive by its MD5 (MessageBoard.Manager.font).
			if(SolarNetServer.fontArchive.getFont(b.md5) == null)
				unit.getFont(b.fontName);
			// The description is read from the archive and added once, since contains skips one
			// already present.
			FontDescriptionBlock a = SolarNetServer.fontArchive.getFontDescription(b.md5);
			if(a != null && !fonts.contains(a))
				fonts.add(a);
		}
	}

	@Override
	public void arrowboardPattern(int pattern)
	{
		try
		{
			// Pattern changes from the unit are sent in the same form as a query answer.
			MsgPattern msg = new MsgPattern();
			msg.query = false;
			msg.pattern = pattern;
			client.arrowboardProtocol.send(msg);
		}
		catch(Exception ex)
		{
			Log.error("CLIENT_CONNECTION",ex);
		}
	}

	@Override
	public void unitAdded(Asset a) 
	{
		try
		{
			Log.info("CLIENT_CONNECTION", "Letting client know aobut new unit %s", a.getName());
			// New units are sent in full to the client, with no address hiding.
			MsgCreateUnit msg = a.getCreateMessage();
			sendSolarnetControlMessage(msg);
		}
		catch(Exception ex)
		{
			Log.error("CLIENT_CONNECTION", ex);
		}

	}

	@Override
	public void unitRemoved(Asset a) 
	{
	}

	@Override
	public void debugLogs(InfoDebugLogPacket p) 
	{
		// Needs canCreateAccounts and an earlier log command. Once set, the flag stays on for the
		// rest of the session.
		if(account.canCreateAccounts && wantsDebuggingLogsFromUnit)
		{
			try
			{
				client.infoProtocol.send(p);
			}
			catch(Exception ex)
			{
				warn(ex);
			}
		}
	}

	@Override
	public void radarBinary(InfoRadarBinaryPacket p) 
	{
		try
		{
			// Radar binary data from the unit is forwarded without a check.
			client.infoProtocol.send(p);
		}
		catch(Exception ex)
		{
			warn(ex);
		}
	}

	@Override
	public void communicationsPassphrase(String secret) 
	{
		// The unit's passphrase reaches only accounts that can configure it, encoded as UTF-8
		// bytes.
		if(account.canConfigureUnit)
		{
			try
			{
				client.infoProtocol.setSecret(secret.getBytes("UTF-8"));
			}
			catch(Exception ex)
			{
				Log.error("CLIENT_CONNECTION", ex);
			}
		}
	}

	@Override
	public void sourceDescription(EventsPacket p) 
	{
		// Source descriptions are forwarded only to accounts that can create messages.
		if(account.canCreateMessages)
		{
			try
			{
				client.sourceProtocol.send(p);
			}
			catch(IOException ex)
			{
				warn(ex);
			}
		}
	}

	@Override
	public void listOfLibraries(ArrayList<String> new_list) 
	{
		try
		{
			// NULL_STRING_ARRAY serves only as the toArray type argument.
			client.librarianProtocol.sendLibraryList(new_list.toArray(NULL_STRING_ARRAY));
		}
		catch(Exception ex)
		{
			warn(ex);
		}
	}

	@Override
	public void message(String libraryName, Sequence message) 
	{
		try
		{
			// A null or empty name is treated as Working, and Working items also go to the plain
			// item list.
			if(libraryName==null || "".equals(libraryName))
				libraryName = "Working";
			
			client.librarianProtocol.sendLibraryItem(libraryName, message);
			if("Working".equals(libraryName) || "".equals(libraryName) || libraryName == null)
				client.librarianProtocol.sendItem(message);
		}
		catch (IOException ex)
		{
			warn(ex);
		}
	}

	@Override
	public void messageDeleted(String libraryName, String title) 
	{
		try
		{
			if(libraryName==null || "".equals(libraryName))
				libraryName = "Working";
			
			// Deletions follow the same name mapping as message above.
			client.librarianProtocol.deleteLibraryItem(libraryName, title);
			if("Working".equals(libraryName) || "".equals(libraryName) || libraryName == null)
				client.librarianProtocol.deleteItem(title);
		}
		catch (IOException ex)
		{
			warn(ex);
		}
	}

	@Override
	public void pixelFailureReport(PixelFailureReportPacket report) 
	{
		try
		{
			// Pixel failure reports always go out on display 0.
			client.displayDriverProtocol[0].send(report);
		} 
		catch (IOException ex) 
		{
			warn(ex);
		}
	}

	@Override
	public void libraryList(String library, String[] items) 
	{
		try
		{
			// The Working list also fills the plain item list, which MyLibrarian's
			// itemListRequestPacket relies on.
			if("Working".equals(library))
				client.librarianProtocol.sendItemList(items);

			client.librarianProtocol.sendLibraryItemList(library, items);
		}
		catch (Exception ex) 
		{
			warn(ex);
		}
	}

	@Override
	protected void warn(Throwable ex) 
	{
		// Every handler logs through these two, so log lines carry loggingTag.
		Log.warn("CLIENT_CONNECTION", loggingTag, ex);
	}
	
	@Override
	protected void error(Throwable ex) 
	{
		Log.error("CLIENT_CONNECTION", loggingTag, ex);
	}

	@Override
	public void sensorLogs(InfoSensorLogPacket r) 
	{
		// Answers only a pending request. If the packet's first point is less than 900000 ms (15
		// minutes) after the requested time, the packet is forwarded. Otherwise the board's cached
		// logs from the requested time are sent.
		if(this.wantSensorLogs>0)
		{
		    try
			{
				if(r.data.length>0 && (r.data[0].date - wantSensorLogs < 900000))
					client.infoProtocol.send(r);
				else
					client.infoProtocol.sendSensorLog(messageBoard.getCachedSensorLogs(this.wantSensorLogs));
			}
			catch(Exception|Error ex)
			{
				warn(ex);
			}
			// Cleared either way, so a later packet without a new request is not sent.
			this.wantSensorLogs = -1;
		}
	}
	
	@Override
	public void sensorLogs(SensorLogDataPoint[] data) 
	{
		if(this.wantSensorLogs>0)
		{
		    try
			{
				if(data.length>0 && (data[0].date - wantSensorLogs < 900000)) // data starts less than 15 minutes after the requested time.
					client.infoProtocol.sendSensorLog(data);
				else
					client.infoProtocol.sendSensorLog(messageBoard.getCachedSensorLogs(this.wantSensorLogs));
			}
			catch(Exception|Error ex)
			{
				warn(ex);
			}
			// One answer per request, as in the other sensorLogs.
			this.wantSensorLogs = -1;
		}
	}

	private void sendOrganizationList(Runnable work)
	{
		// Builds, on the I/O pool, a summary of every organization: its flags, master organization
		// (null when it is its own master), SmartZone plan, unit counts and assigned server. A
		// single organization that takes longer than 100 ms (100000000 ns), or a whole run over
		// one second, is logged. work runs after the list has been sent.
		SolarNetServer.ioThreadPool.execute(() ->
		{
			MsgOrganizationList list = new MsgOrganizationList();

			// Sized from the map before iterating, one slot per organization.
			list.organizations = new MsgOrganizationList.Organization[SolarNetServer.organizations.size()];

			long start_time = System.nanoTime();
			int i = 0;

			// Cache the SmartZone customer plans of all organizations up front.
			Organization.cacheAllSmartZoneCustomerPlans();

			for (Organization org : SolarNetServer.organizations.values())
			{
				long[] benchmarks = new long[5];
				benchmarks[0] = System.nanoTime();

				MsgOrganizationList.Organization o = new MsgOrganizationList.Organization();
				o.id = org.id.toString();
				o.enabled = org.enabled;
				o.name = org.name;
				o.comment = org.comment;
				o.enterprise = org.enterprise;
				o.ntcip = org.ntcipEnabled;
				o.smartzone = org.smartzoneEnabled;
				// An organization that names itself as master is reported with a null masterOrgId.
				if(!org.id.toString().equals(org.masterOrganization))
					o.masterOrgId = org.masterOrganization;
				else
					o.masterOrgId = null;

				benchmarks[1] = System.nanoTime();

				// SmartZone Customer Information
				SmartZoneCustomerPlan plan = org.getSmartZoneCustomerPlan();
				// Comes from the plans cached above.
				o.smartzonePlan = plan.plan;

				// Total number of units, including those that are deleted.
				o.unitCount = org.getUnitList().size();

				benchmarks[2] = System.nanoTime();

				int undeleted_count = 0;
				int active_count = 0;
				int connected_count = 0;
				for(Asset a : org.getUnitList())
				{
					// undeletedUnitCount counts units not marked deleted, and activeUnitCount
					// counts the active ones among them.
					if(! a.isDeleted())
					{
						undeleted_count += 1;

						if(a.isActive())
						{
							active_count += 1;
						}
					}
				}
				o.undeletedUnitCount = undeleted_count;
				o.activeUnitCount = active_count;
				o.connectedUnitCount = connected_count;

				benchmarks[3] = System.nanoTime();

				// "[none]" stands in when no server is assigned.
				o.masterServer = (org.assignedServer != null) ? org.assignedServer.hostname : "[none]";

				list.organizations[i++] = o;

				benchmarks[4] = System.nanoTime();
				if( (benchmarks[4] - benchmarks[0]) > 100000000)
				{
					Log.info("CLIENT_CONNECTION", "ClientConnection.sendOrganizationList: assembling info for %s took too long:\n%s", org.name, Utilities.formatBenchmarkTimings(benchmarks));
				}
			}


			long finish_time = System.nanoTime();
			if( (finish_time - start_time) > 1000000000)
			{
				Log.info("CLIENT_CONNECTION", "ClientConnection.sendOrganizationList: Assembling the organization list took %.1fs", (finish_time - start_time)/1e9);
			}

			sendSolarnetControlMessage(list);

			// Runs on the same pool thread after the send, which keeps its reply after the list.
			if(work != null)
				work.run();
		});
	}


	/**
	 * Builds a radar sensor description keyed by IP address, listing the sources it provides per
	 * lane. Lanes come from the override when it is non-empty. Otherwise type 0 has one lane and
	 * type 1 takes the lanes seen in its transient readings. Each lane has an Average Speed
	 * source; type 0 adds vehicle count and two quartile speeds, and type 1 adds volume, gap and
	 * four class counts per lane. For example, a type 1 sensor with lanes 1 and 2 gets 7 sources
	 * per lane, 14 in all, and a type 0 sensor gets 4.
	 */
	public MsgItsDataSources.ItsSensor getSmartzoneRadarSensorDescription(SmartzoneSensor sensor, MsgItsDataSources.ItsSensor s, ArrayList<Integer> availableLanesOverride)
	{
		MsgItsDataSources.ItsSensor ssr = new MsgItsDataSources.ItsSensor();
		ssr.make = s.make;
		ssr.model = s.model;
		// The IP address is both the sensor's ID and every source's ID.
		ssr.id = s.ipAddress;
		ssr.ipAddress = s.ipAddress;
		ssr.port = s.port;
		ssr.name = s.name;
		ssr.description = s.description;
		// The type comes from the SmartzoneSensor, not from the message.
		ssr.type = sensor.type;
		ssr.sourcesProvided = new ArrayList<>();
		
		ArrayList<Integer> availableLanes = new ArrayList<>();
		if (availableLanesOverride != null && !availableLanesOverride.isEmpty())
		{
			availableLanes = availableLanesOverride;
		}
		else {
			
			if (ssr.type == 0)
			{
				// This sensor type is treated as having a single lane
				ArrayList<Integer> noLanes = new ArrayList<>();
				availableLanes.add(1);
			}
			else if(ssr.type == 1)
			{
				// Lanes for sidefire radar are the ones found in readings already stored for this
				// address.
				availableLanes = TransientSidefireRadarReading.getAvailableLanes(ssr.id);
			}
		}

		Log.info("CLIENT_CONNECTION", "Available lanes for " + ssr.id + ": " + availableLanes.size());
		// Type 0 has a single lane, so it gets one pass of this loop.
		for(int i =0; i < availableLanes.size(); i++)
		{
			MsgItsDataSources.ItsSource s2 = new MsgItsDataSources.ItsSource();
			s2.readingType = 0;
			s2.sensorType = ssr.type;
			s2.description = ssr.description;

			if(ssr.type == 1) // Only break out average speed into Lane descriptions on Sidefire
			{
				s2.name = ssr.name + " " + "Average Speed - Lane " + availableLanes.get(i);
				s2.lane = availableLanes.get(i);
			}
			else// Other sensor types
			{
				s2.name = ssr.name + " " + "Average Speed";
			}
			s2.id = ssr.id;
			s2.latitude = ssr.latitude;
			s2.longitude = ssr.longitude;
			ssr.sourcesProvided.add(s2);

			// Reading types 8, 6 and 7 are the count and quartile speeds named below.
			if(ssr.type == 0)
			{
				// Vehicle count and quartile speeds for the whole sensor
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 8;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Vehicle Count";
				s2.id = ssr.id;
				s2.latitude = ssr.latitude;
				s2.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s2);
				
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 6;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Bottom Quartile Speed";
				s2.id = ssr.id;
				s2.latitude = ssr.latitude;
				s2.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s2);
				
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 7;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Top Quartile Speed";
				s2.id = ssr.id;
				s2.latitude = ssr.latitude;
				s2.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s2);
			}
			
			// Reading types 9 to 14 are repeated for each lane, tagged with that lane's number.
			if(ssr.type == 1)
			{				
				// Per-lane volume, gap and class counts for sidefire radar
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 9;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Volume - Lane " + availableLanes.get(i);
				s2.lane = availableLanes.get(i);
				s2.id = ssr.id;
				s2.latitude = ssr.latitude;
				s2.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s2);
				
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 10;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Vehicle Gap - Lane " + availableLanes.get(i);
				s2.lane = availableLanes.get(i);
				s2.id = ssr.id;
				s2.latitude = ssr.latitude;
				s2.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s2);
				
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 11;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Vehicle Count - Lane " + availableLanes.get(i) + ", Class 1";
				s2.lane = availableLanes.get(i);
				s2.id = ssr.id;
				s2.latitude = ssr.latitude;
				s2.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s2);
				
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 12;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Vehicle Count - Lane " + availableLanes.get(i) + ", Class 2";
				s2.lane = availableLanes.get(i);
				s2.id = ssr.id;
				s2.latitude = ssr.latitude;
				s2.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s2);
				
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 13;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Vehicle Count - Lane " + availableLanes.get(i) + ", Class 3";
				s2.lane = availableLanes.get(i);
				s2.id = ssr.id;
				s2.latitude = ssr.latitude;
				s2.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s2);
				
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 14;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Vehicle Count - Lane " + availableLanes.get(i) + ", Class 4";
				s2.lane = availableLanes.get(i);
				s2.id = ssr.id;
				s2.latitude = ssr.latitude;
				s2.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s2);
			}


		}
		return ssr;
	}
	/**
	 * Relays raw bytes between the client and a port on the open unit over a VPN connection.
	 * setupProxy connects and starts a reader thread that forwards whatever it reads to the client
	 * as data packets. sendProxyData writes the client's bytes to the unit, and tearDownProxy and
	 * dispose close the link. The fields are volatile because the reader thread and the request
	 * handlers share them.
	 */
	public class RadarSensorProxy
	{
		volatile VpnConnectionManager cm; 
		volatile Connection connection;

		volatile DataOutputStream out;
		volatile InputStream in;
	
		/**
		 * Cleared by tearDownProxy to stop the reader loop between reads.
		 */
		volatile boolean read = false;
		
		
		private String isConnected()
		{
			// Reports the VPN manager's connected flag, as text for the reply.
			if(cm != null && cm.connected)
				return "connected";
			return "not connected";
		}
		
		private String setupProxy(int port)
		{
			Thread readingThread = null;
			try
			{
				// The VPN manager uses the server's own organization and the unit's stored
				// connection address.
				cm = new VpnConnectionManager(SolarNetServer.getSolarTechOrganization(), unit.getConnectionAddress(), 0);
				connection = cm.getConnection(port);
				// The port connection is requested before connect is called.
				cm.connect(null);
		
				in = connection.getInputStream();
				out = new DataOutputStream(connection.getOutputStream());
				
				// Set before the thread starts, so the loop runs at least once.
				read = true;
				readingThread = new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							byte[] buffer = new byte[4096];
							// At end of stream the client is sent a teardown message with result
							// "closed" and reading stops.
							while(read)
							{
								int n_read;
								// read is checked before each blocking read. A read that is
								// already waiting returns only on data, end of stream or an error.
								while((read == true) && ( (n_read = in.read(buffer, 0, buffer.length)) != -1))
								{
									byte[] send_buffer = buffer;
									// A partial read is copied into an array of exactly n_read
									// bytes, while a full 4096-byte read sends the buffer itself.
									if(n_read < buffer.length)
									{
										send_buffer = new byte[n_read];
										System.arraycopy(buffer, 0, send_buffer, 0, n_read);
									}
									MsgRadarSensorProxy msg = new MsgRadarSensorProxy();
									msg.isDataPacket = true;
										msg.data = send_buffer;
									client.solarnetControlProtocol.sendMessage(msg);
								}
								
									// If the data-reading loop was broken
									
								// Tell the client that we've closed the connection even though they didn't ask us to.
								MsgRadarSensorProxy msg = new MsgRadarSensorProxy();
								msg.isTeardown = true;
									msg.result = "closed";
									client.solarnetControlProtocol.sendMessage(msg);
									break;
							}						
							
					
						}
						catch(Exception|Error ex)
						{
							error(ex);
						}
						finally
						{
							// The reader closes the stream and the connection itself when it
							// stops.
							if(in != null)
							{
								try
								{
									in.close();
								}
								catch(Exception|Error ex)
								{
									error(ex);
								}
							}
							
							if(connection != null)
								connection.close();
						}
					}
				};
				
					readingThread.start();
				// Returns once the thread has started, before any data flows.
				return "setup";
				
			}
			catch(Exception|Error e)
			{
				// On failure the manager is disposed, and the client gets "setup failed".
				read = false;
				Log.error("CLIENT_CONNECTION", e);
						
				if(cm != null)
				{
					try
					{
						cm.dispose();
					}
					catch(Exception|Error ex)
					{
						error(ex);
					}
				}
			}
			
			return "setup failed";
			
		}

		/**
		 * Closes the connection and the manager without the reply that tearDownProxy sends.
		 * dispose calls this when the session ends.
		 */
		public void dispose()
		{
			try
			{
				if(connection != null)
					connection.close();
				if(cm != null)
					cm.dispose();
			}
			catch(Exception|Error ex)
			{
				error(ex);
			}
		}

		
		/**
		 * Stops the reader, closes the connection, and disconnects and disposes of the manager.
		 * Returns "closed" when the manager was disconnected or never existed and "failed to
		 * close" otherwise. cm is null afterwards in every case.
		 */
		private String tearDownProxy()
		{
			
			if (debug)
				Log.info("CLIENT_CONNECTION", "%s Closing the proxy!", loggingTag);
			
			// Cleared first, so the reader stops at its next check.
			read = false;
			try
			{
				if(connection != null)
				{
					try 
					{
		
						connection.close();
						connection = null;
					}
					catch(Exception|Error ex)
					{
						Log.error("CLIENT_CONNECTION", ex);
					}
				}
				
				if(cm != null)
				{
					try
					{
						cm.disconnect();
						cm.dispose();
						cm = null;
						Log.info("CLIENT_CONNECTION", "The proxy is closed.");
						return "closed";
					}
					catch(Exception e) 
					{
						Log.error("CLIENT_CONNECTION", e);
					}
					finally
					{
						cm = null;
					}
				}
				else
					return "closed";
			}
			catch (Exception e)
			{
				error(e);
			}
			
			return "failed to close";
		}
		
		
		/**
		 * Writes and flushes the client's bytes to the unit. Returns "sent", or "send failed" when
		 * there is no stream or the write throws.
		 */
		private String sendProxyData(byte[] data)
		{
			try
			{
				if (debug)
					Log.info("CLIENT_CONNECTION", "%s Writing to the modem! %s", loggingTag, Arrays.toString(data));

				if(out != null)
				{
					out.write(data);
					out.flush();
					return "sent";
				}
				else
					Log.info("CLIENT_CONNECTION", "%s out was null!!!", loggingTag);
			}
			catch(Exception e) 
			{
				error(e);
			}

			return "send failed";
		}
	}

}
