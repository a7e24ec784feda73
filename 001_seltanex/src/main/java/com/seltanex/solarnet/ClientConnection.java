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

public class ClientConnection extends RemoteConnection {

    class MyControlChannel extends ControlPacketHandler {

    }
    private final RadarSensorProxy radarProxy = new RadarSensorProxy();
    private final static String LOG_ID = "CLIENT_CONNECTION";
    
    protected SolarNetLibrarian solarnetLibrarianProtocol;

    Organization organization; // the organization to which we are connected
    UserAccount account; // the account that we used to authorize our connection

    private final boolean carrierConnection;

    private MyDisplayDriver myDisplayDriver;
    
    private ClientCarrierConnection clientCarrierConnection;

    private Asset startUnit = null;
    
    private boolean wantsDebuggingLogsFromUnit = false;
    
    private volatile boolean wantsDisplayNotifications = false;

    public IdentityHashMap<ClientConnection, String> organizationsListeners = new IdentityHashMap<>();
    
    public volatile boolean debug = false;
    public volatile long wantSensorLogs = -1;

    // Constructor for ConnectionManagerConnection connections; the login and
    // the secure protocol setup happen later in run().
    public ClientConnection(Reconnector reconnector, ConnectionManagerConnection managerConnection) {
        super(reconnector);

        connection = managerConnection;
        carrierConnection = false;
    }

    // Constructor for ClientCarrierConnection connections, where the carrier
    // connection has already done the login.
    public ClientConnection(Reconnector reconnector, ClientCarrierConnection clientCarrierConnection2, Organization org,
            UserAccount acct, Asset startUnit) {
        super(reconnector);

        carrierConnection = true;
        clientCarrierConnection = clientCarrierConnection2;
        setUpSecureProtocol();

        organization = org;
        account = acct;

        this.startUnit = startUnit;
    }

    public ClientConnection(SecureProtocol client, ClientCarrierConnection clientCarrierConnection2, Organization org,
            UserAccount acct, Asset startUnit) {
        super(client);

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
            
                if (doLogin(in, out) == false) {
                    return;
                }
    
                setUpSecureProtocol();
                client.connect(connection, in, out, -1, false);
            }
    
            // if we are the main thread rename ourselves to something more informative
            // than the default "Thread-#"
            if (Thread.currentThread() == this) {
                if (unit != null) {
                    super.setName("ClinetConnection-" + unit.getLoggingID());
                } else {
                    super.setName("ClientConnection");
                }
            }
    
            // Reading packets and responding to them is this threads main job
            try {
                client.run();
            } catch (Exception ex) {
                warn(ex);
            } finally {
                client.dispose();
            }
        } finally {
            dispose();
        }
    }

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
            SolarNetServer.referenceLibrary.removeListener(solarnetLibrarianProtocol);
        } catch (Exception | Error ex) {
            error(ex);
        }
        
        try {
            synchronized (SolarNetServer.executionRecordsMonitoringClients) {
                SolarNetServer.executionRecordsMonitoringClients.remove(this);
            }
        } catch (Exception | Error ex) {
            error(ex);
        }
        
        try {
            radarProxy.dispose();
        } catch (Exception | Error ex) {
            error(ex);
        }
        
    }

    public void initCarrierConnection() {
        if (startUnit == null) {
            organization.addListener(this);
            sendInitialGeneralData();
        } else {
            setCurrentUnit(startUnit, false);
            startUnit = null;
        }
    }

    private void sendInitialGeneralData() {
        // send the most recent smartzone data
        ExecutionRecord status = organization.getMostRecentSmartZoneExecutionRecord();
        if (status != null) {
            sendSmartZoneExecutionRecord(status);
        }
    }

    private void setUpSecureProtocol() {
        client.setLogTag("client: ");

        SolarNetControlProtocol solarnetControl = new SolarNetControlProtocol(client, 4);
        solarnetControlChannel = new MySolarNetControlChannel();
        solarnetControl.addListener(solarnetControlChannel);
        client.setSolarNetControlProtocol(solarnetControl);

        ControlProtocol controlProtocol = new ControlProtocol(client, 0);
        MyControlChannel controlChannel = new MyControlChannel();
        controlProtocol.addListener(controlChannel);
        client.setControlProtocol(controlProtocol);

        EmbededInfoProtocol infoProtocol = new EmbededInfoProtocol(client, 1);
        infoDaemon = new MyInfoDaemon();
        infoProtocol.addListener(infoDaemon);
        client.setInfoProtocol(infoProtocol);

        EmbededLibrarianProtocol librarianProtocol = new EmbededLibrarianProtocol(client, 2);
        MyLibrarian librarian = new MyLibrarian();
        librarianProtocol.addListener(librarian);
        client.setLibrarianProtocol(librarianProtocol);

        EmbededSourceProtocol sourceProtocol = new EmbededSourceProtocol(client, 3);
        MySourceDaemon sourceDaemon = new MySourceDaemon();
        sourceProtocol.addListener(sourceDaemon);
        client.setSourceProtocol(sourceProtocol);

        EmbededDisplayDriverProtocol displayDriverProtocol = new EmbededDisplayDriverProtocol(client, 16);
        displayDriver = myDisplayDriver = new MyDisplayDriver(0);
        displayDriverProtocol.addListener(displayDriver);
        client.setDisplayDriverProtocol(displayDriverProtocol, 0);

        MyScheduler scheduler = new MyScheduler(0);
        EmbededSchedulerProtocol schedulerProtocol = new EmbededSchedulerProtocol(client, 32, scheduler);
        client.setSchedulerProtocol(schedulerProtocol, 0);

        EmbededLibrarianProtocol solarnetLibraryProtocol = new EmbededLibrarianProtocol(client, 5);
        solarnetLibrarianProtocol = new SolarNetLibrarian();
        solarnetLibraryProtocol.addListener(solarnetLibrarianProtocol);
        client.setSolarNetLibrarianProtocol(solarnetLibraryProtocol);

        ArrowBoardProtocol arrowBoardProtocol = new ArrowBoardProtocol(client);
        client.setArrowBoardProtocol(arrowBoardProtocol);
        arrowBoardProtocol.addListener(new MyArrowBoardHandler());
    }

    private boolean doLogin(InputStream in, OutputStream out) {

        MsgLoginResponse response = new MsgLoginResponse();

        try {
            connection.setSoTimeout(30000);
            
            // read the login packet
            String json = FileUtils.readLongUTF(in);
            MsgLogin login = gson.fromJson(json, MsgLogin.class);

            // If we can't find the organization reply with a failure message
            Organization org = SolarNetServer.getOrganizationByName(login.organization);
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
            response.account = acct.getAccountMessage();
            response.enterprise = org.enterprise;
            response.organizationID = org.id.toString();
            response.protocolVersion = SecureProtocol.getMaxProtocolVersion();
            FileUtils.writeLongUTF(out, gson.toJson(response));
            out.flush();

            connection.clearSoTimeout();
        } catch (SSLException e) {
            // SSL exceptions are ignored
        } catch (SocketTimeoutException ex) {
            Log.warn(LOG_ID, "Failed to authenticate %s", connection.getHostName());
            connection.close();
            return false;
        } catch (Exception ex) {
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

    public void setAccount(UserAccount newAccount) {
        Organization new_org = newAccount.organization;

        // without a unit this connection listens to the organization
        if (unit == null) {
            organization.removeListener(this);
            new_org.addListener(this);
        }

        // stop listening to the old account's library
        if (account != null) {
            account.library.removeListener(solarnetLibrarianProtocol);
        }

        // set the new values
        organization = new_org;
        account = newAccount;
    }

    class MySolarNetControlChannel extends SolarNetControlPacketHandler {
        @Override
        public void unitStatus(MsgUnitStatus msg) {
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
            String reply = clientCarrierConnection.reAuthenticate(msg.organization, msg.username, msg.password);
            sendResponse("".equals(reply), reply, account.getAccountMessage());
        }

        @Override
        public void getLogs(MsgGetLogs msg) {
            Log.info(LOG_ID, account.username + " requested the logs with the packet " + msg);
            if (account.canConfigureUnit) {
                MsgLogs response = new MsgLogs();

                response.log = new ArrayList<LogEntry>(SolarNetLog.queryLogs(organization, organization.findUserByUsername(msg.username), null, msg.tag, System.currentTimeMillis() - msg.window, -1L));
                response.accounts = new HashMap<>();
                for (LogEntry entry : response.log) {
                    entry.organization = null;
                    entry.accountID = entry.account != null ? entry.account.toString() : null;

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
                    if (org.name.equals(msg.name)) {
                        sendResponse(false, "An organization with the name \"" + msg.name + "\" already exists.");
                        return;
                    }
                }

                // create the organization
                String id = SolarNetServer.createOrganization(msg).id.toString();
                sendResponse(true, id);
                sendOrganizationList(null);
            } else {

                SolarNetLog.log(organization, account, messageBoard, "solarnet",
                        "Modified organization " + SolarNetServer.organizations.get(msg.id) + " to " + msg.name + ", "
                                + msg.comment + ", " + (msg.enabled ? "enabled" : "disabled") + ", "
                                + (msg.enterprise ? "enterprise" : "basic"));

                Organization org = SolarNetServer.organizations.get(msg.id);
                Log.info(LOG_ID, "Updating organization %s from %s to %s", msg.id, org.name, msg.name);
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
            if (!account.canCreateAccounts) {
                if (!account.isSameAccount(msg)) {
                    sendNoPermissionResponse();
                    return;
                }
            }

            // check if user exists in the current organization
            Organization org = organization;

            if (msg.organization != null && account.canCreateOrganizations) {
                org = SolarNetServer.organizations.get(msg.organization);
            }

            if (msg.id == null || "".equals(msg.id)) {
                if (org.findUserByUsername(msg.username) != null) {
                    sendResponse(false, "The account name already exists.");
                    return;
                }
            } else {
                UserAccount acct = org.findUserByUsername(msg.username);
                if (acct != null && !acct.id.toString().equals(msg.id)) {
                    sendResponse(false, "The account name already exists.");
                    return;
                }
            }

            Log.info(LOG_ID, "creating account %s in organization %s", msg.username, org.name);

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
            msg.canScheduleMessages &= account.canScheduleMessages;
            msg.canConfigureUnit &= account.canConfigureUnit;
            msg.canCreateAccounts &= account.canCreateAccounts;
            msg.canCreateOrganizations &= account.canCreateOrganizations;
            msg.isSuperUser &= account.isSuperUser;

            // create the account
            String id = org.addUser(msg);
            sendResponse(true, id);
        }

    }

}
