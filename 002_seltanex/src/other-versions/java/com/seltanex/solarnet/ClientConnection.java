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

public class ClientConnection extends RemoteConnection {
    
    class MyControlChannel extends ControlPacketHandler {
        
    }
    
    
    DataOutputStream out;
    InputStream in;
    
    private static final String LOG_ID = "CLIENT_CONNECTION";
    
    protected SolarNetLibrarian solarnetLibrarianProtocol ; 
    
    
    Organization organization;
    UserAccount account;
    
    private final boolean carrierConnection;
    
    private MyDisplayDriver myDisplayDriver;
    private ClientCarrierConnection clientCarrierConnection;
    private Asset startUnit = null;
    private boolean wantsDebuggingLogsFromUnit = false;
   private volatile boolean wantsDisplayNotifications = false;
    public IdentityHashMap<ClientConnection, String> organizationsListeners = new IdentityHashMap<>();
    public volatile boolean debug = false;
    public volatile long wantSensorLogs = -1L;
    
    public ClientConnection(Reconnector reconnector, com.seltanex.net.ConnectionManagerConnection managerConnection) {
        super(reconnector);
        connection = managerConnection;
        carrierConnection = false;
    }

    public ClientConnection(Reconnector reconnector, ClientCarrierConnection clientCarrier, Organization org, UserAccount acct, Asset asset) {
        super(reconnector);
        carrierConnection = true;
        clientCarrierConnection = clientCarrier;
        setUpSecureProtocol();
        
        organization = org;
        account = acct;
        startUnit = asset;
    }

    public ClientConnection(SecureProtocol protocol, ClientCarrierConnection clientCarrier, Organization org, UserAccount acct, Asset asset) {
        super(protocol);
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
            if(carrierConnection) {
                // Login stuff is handled by the ClientCarrierConnection.
                initCarrierConnection();
            }
            else {
                InputStream in = connection.getInputStream();
                OutputStream out = connection.getOutputStream();

                if (!doLogin(in, out)) {
                    return;
                }
                
                setUpSecureProtocol();

                // Connecting must precede running!
                client.connect(connection, in, out, -1, false);
            }
            
            
            if(Thread.currentThread()==this) 
                if(unit!=null)
                    super.setName("ClinetConnection-"+unit.getLoggingID());
                else
                    super.setName("ClientConnection");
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
        try {
            if(organization!=null)
                organization.removeListener(this);
        } catch(Exception|Error ex){Log.error(LOG_ID, ex);};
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
        try {
            if(account!=null && account.library!=null)
                account.library.removeListener(solarnetLibrarianProtocol);
        } catch(Exception|Error ex){Log.error(LOG_ID, ex);};
        try {
            if(organization!=null && organization.library!=null)
                organization.library.removeListener(solarnetLibrarianProtocol);
        } catch(Exception|Error ex){Log.error(LOG_ID, ex);};
        try {
            synchronized(organizationsListeners) {
                organizationsListeners.remove(this);
            }
        } catch(Exception|Error ex){Log.error(LOG_ID, ex);};
        try {
            SolarNetServer.referenceLibrary.removeListener(solarnetLibrarianProtocol);
        } catch(Exception|Error ex){Log.error(LOG_ID, ex);};
    }
    
    public void initCarrierConnection() {
        
        if(startUnit==null) {
            organization.addListener(this);
        }
        else {
            setCurrentUnit(startUnit,false);
            startUnit = null;
        }
    }

    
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

        EmbededLibrarianProtocol lp = new EmbededLibrarianProtocol(client, 2);
        MyLibrarian librarian = new MyLibrarian();
        lp.addListener(librarian);
        client.setLibrarianProtocol(lp);

        EmbededSourceProtocol srcp = new EmbededSourceProtocol(client, 3);
        MySourceDaemon sourceDaemon = new MySourceDaemon();
        srcp.addListener(sourceDaemon);
        client.setSourceProtocol(srcp);

        EmbededDisplayDriverProtocol ddp = new EmbededDisplayDriverProtocol(client, 16);
        displayDriver = myDisplayDriver = new MyDisplayDriver(0);
        ddp.addListener(displayDriver);
        client.setDisplayDriverProtocol(ddp, 0);

        MyScheduler scheduler = new MyScheduler(0);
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

    
    private boolean doLogin(InputStream in, OutputStream out) {
        MsgLoginResponse r = new MsgLoginResponse();

        // If there is any problem talking to this person, abort the effort to
        // log in
        try {
            connection.setSoTimeout(30000);
            String s = FileUtils.readLongUTF(in);
            MsgLogin login = gson.fromJson(s, MsgLogin.class);
            
            Organization org = SolarNetServer.getOrganizationByName(login.organization);
            if (org == null) {
                r.success = false;
                r.explanation = "No such organization as \"" + login.organization + "\"";
                FileUtils.writeLongUTF(out, gson.toJson(r));
                out.flush();
                return false;
            }
            
            UserAccount acct = org.authenticate(login.username, login.password);

            if (acct == null) {
                r.success = false;
                r.explanation = "Bad username or password";
                FileUtils.writeLongUTF(out, gson.toJson(r));
                out.flush();
                return false;
            } else {
                organization = org;
                account = acct;
                r.success = true;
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
    
    
    
    
    class MySolarNetControlChannel extends SolarNetControlPacketHandler {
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
            String r = clientCarrierConnection.reAuthenticate(msg.organization, msg.username, msg.password);
            sendResponse("".equals(r),r,account.getAccountMessage());
        }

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
                for(Organization org: SolarNetServer.organizations.values()) {
                    if(org.name.equals(msg.name)) {
                        sendResponse(false, "An organization with the name \""+msg.name+"\" already exists.");
                        return;
                    }
                }

                String id = SolarNetServer.createOrganization(msg).id.toString();
                sendResponse(true, id);
            }

            sendOrganizationList(null);
        }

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
            msg.canScheduleMessages &= account.canScheduleMessages;
            msg.canConfigureUnit &= account.canConfigureUnit;
            msg.canCreateAccounts &= account.canCreateAccounts;
            msg.canCreateOrganizations &= account.canCreateOrganizations;
            msg.isSuperUser &= account.isSuperUser;
            
            String id = org.addUser(msg);
            
            sendResponse(true, id);
        }
    }
    
}
