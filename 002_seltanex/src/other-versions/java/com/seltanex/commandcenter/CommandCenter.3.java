package com.seltanex.commandcenter;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgLogs;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgSmartZoneDemo;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneDemoManager;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeListener;

public class CommandCenter implements
    CmsManager,
    Comparator<UnitData>,
    OperatingEnvironment,
    ChangeListener,
    DisconnectListener
{
    public static class ServerCredential {
        public String organization;
        public String username;
        public String password;
    }

    public MapPage mapPage;
    public PowerUnitMessageBoardPage powerManagementPage;
    public PowerUnitRadarSpeedTrailerPage rstManagementPage;
    public PowerUnitSpeedLimitTrailerPage sltManagementPage;
    public PowerUnitSolarTrakPage solartrakManagementPage;
    public PowerUnitArrowBoardPage powerArrowBoardPage;
    public PowerUnitCameraPage powerCameraPage;
    public PowerUnitSolarCommSensorPage solarCommTrafficSensorPage;

    public AccountManagementPage accountsPage;

    public JMenuItem organizationSettingsMenuItem;

    private SolarNetLogDialog solarnetLogDialog;

    public WaitLock unitsLoadedLock = new WaitLock();

    public volatile ServerCredential serverCredential;
    
    HashMap<String, PowerUnit> assets = new HashMap<>();
    private final ArrayDeque<AugmentedRunnable<MsgResponse>> messageResponseQueue = new ArrayDeque<>();
    public static ExecutorService connectorThreadPool;

    public MsgSetNotifications.NotificationGroup.Notification[] globalNotifications = new MsgSetNotifications.NotificationGroup.Notification[0];

    private StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;

    public static SmartZoneDemoManager demoCreator;

    public volatile SolarNetControlProtocol solarnetControlProtocol;


    /** Asks a SolarNet organizational server where a given organization is
     *  located.
     *  @return The first line of the reply from the first server that answered, or the first server if none answered.
     */
    private String queryOrganizationServer(String organization, String[] organizationServers)
    {
        // Servers are tried in array order, and the first one that connects and replies ends the
        // search.
        for(String organizationServer : organizationServers)
        {
            try (Socket s = new Socket())
            {

                InetSocketAddress server = new InetSocketAddress(organizationServer, 2013);
                Log.info("CC3000", "Querying %s", organizationServer);
                // The connect attempt gives up after 10000 milliseconds, then the next server is
                // tried.
                s.connect(server, 10000);
                OutputStream out = s.getOutputStream();
                // The organization name is sent as one newline-terminated line and the reply is
                // read as one line.
                out.write((organization + "\n").getBytes()); // TODO: make sure this uses UTF-8 everywhere.
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                String response = in.readLine().trim();
                return response;
            }
            catch(IllegalArgumentException | SecurityException | IOException ex){
                Log.error("CC3000", ex);
            }
        }

        // When every server fails, the first server name itself is returned, so the caller gets a
        // server to use either way. The array must hold at least one entry.
        return organizationServers[0];
    }

    /* queries the server for the organization settings */
    private void makeInitialRequests() {
        try
        {
          // Without a loaded account, or for an account that cannot create accounts, no settings
          // query is sent.
          if ( solarnetAccount != null )
            if(solarnetAccount.canCreateAccounts) {
              MsgOrganizationSettings msg = new MsgOrganizationSettings();
              msg.query = true;
              solarnetControlProtocol.sendMessage(msg);
            }
        }
        catch(Exception ex)
        {
            Log.error("CC3000", ex);
        }
    }

    private void setSolarNetMenuBasedOnAccount()
    {
        try
        {
            // The menu item is left as it was until an account has been received.
            if ( solarnetAccount != null )
              organizationSettingsMenuItem.setEnabled(solarnetAccount.canCreateAccounts);
        }
        catch(Exception | Error ex)
        {
            Log.error("CC3000", ex);
        }
    }

    // The SolarNet Control protocol handler.
    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler
    {
        // Hands received logs to the log dialog.
        public void logs(MsgLogs msg)
        {
            solarnetLogDialog.setLogs(msg);
        }

        public void setNotifications(MsgSetNotifications msg)
        {
            // Each group either sets the global notifications or replaces the notifications of the
            // listed units. Groups are applied in order, so a later global group overwrites an
            // earlier one.
            for(MsgSetNotifications.NotificationGroup group : msg.notifications)
            {
                // A group with no unit ids applies to all units.
                if(group.unitIDs == null || group.unitIDs.length == 0)
                {
                    Log.info("CC3000", "Got global notifications: %s", Arrays.toString(group.addNotifications));
                    globalNotifications = group.addNotifications;
                }
                else
                {
                    for(String unit_id : group.unitIDs)
                    {
                        // A null or empty id inside a list also means the global notifications.
                        if(unit_id == null || "".equals(unit_id))
                        {
                            Log.info("CC3000", "Got global notifications: %s", Arrays.toString(group.addNotifications));
                            globalNotifications = group.addNotifications;
                        }
                        else
                        {
                            PowerUnit unit = assets.get(unit_id);

                            // Notifications for a unit id not in assets are logged and dropped,
                            // not kept for later.
                            if(unit != null)
                            {
                                unit.notifications = group.addNotifications;
                            }
                            else
                            {
                                Log.warn("CC3000", "Received notification for non-existent Unit Entry %s", unit_id);
                            }
                        }
                    }
                }
            }
        }

        public void createOrganization(MsgCreateOrganization msg)
        {
        }

        @Override
        public void smartZoneDemo(MsgSmartZoneDemo msg)
        {
            // Demo messages are ignored until demoCreator is set. Only the first set flag is
            // handled, checked in the order delete, reset, create, status.
            if(demoCreator != null)
            {
                if(msg.delete)
                {
                    demoCreator.demoDeleted(msg.orgName, msg.orgID, msg.result);
                    // Deleting or creating a demo changes the organization list, so it is
                    // requested again.
                    requestSolarnetOrganizations();
                }
                else if(msg.reset)
                {
                    demoCreator.demoReset(msg.orgID, msg.result);
                }
                else if(msg.create)
                {
                    demoCreator.demoCreated(msg.orgName, msg.orgID, msg.result);
                    requestSolarnetOrganizations();
                }
                else if(msg.status)
                {
                    demoCreator.demoStatus(msg.orgName, msg.orgID, msg.result);
                }
            }
        }

        public void handlePacket(MsgResponse msg) {
            Log.info("CC3000", "Got response from server: " + msg.success + ", \"" + msg.reason + "\"");
            AugmentedRunnable<MsgResponse> r;

            // The queue is shared with the threads that send requests, so it is always accessed
            // under its own monitor.
            synchronized(messageResponseQueue) {
                // Responses are matched to requests only by arrival order, so each request that
                // expects a MsgResponse must queue its callback here in the same order the
                // requests are sent.
                r = messageResponseQueue.pollFirst();
            }

            // A response with no queued callback is logged above and otherwise dropped.
            if(r != null) r.run(msg);

        }

        public void createAccount(MsgCreateAccount msg)
        {
        }

        public void createUnit(MsgCreateUnit msg) {
            Log.info("CC3000", "createUnit(" + msg + ")");

            // currentSolarNetOrganizationID can be null while msg.organization is not; in that
            // case every createUnit is ignored.
            if(!msg.organization.equals(currentSolarNetOrganizationID))
            {
                Log.info("CC3000", "Got a createUnit message for a unit which is not in our organization!");
                return;
            }

            try
            {
                PowerUnit unit = assets.get(msg.id);
                boolean changed = false;

                // A unit is built only when its id is new; a known unit is updated in place so
                // existing page and map entries stay valid.
                if(unit == null)
                {
                    unit = createNewUnit(msg);
                }
                else
                {
                    changed = unit.update(msg);
                }

                // createNewUnit returns null for an unrecognized asset type.
                if(unit == null) {
                    Log.warn("CC3000", "Unable to create unit for message %s", msg);
                    return;
                }

                // The id can only be absent here if the unit was just built, so this branch is the
                // first registration of a unit.
                if(!assets.containsKey(msg.id)) {
                    assets.put(msg.id, unit);

                    if(unit.unitData.active) {
                        mapPage.addAsset(unit);
                    }
                    
                    if (unit instanceof PowerUnitMessageBoard) {

                        powerManagementPage.addNewUnitToInterface((PowerUnitMessageBoard)unit);
                    }

                    if (unit instanceof PowerUnitRadarSpeedTrailer) {
                        
                        rstManagementPage.addUnitToInterface((PowerUnitRadarSpeedTrailer)unit);
                    }

                    if (unit instanceof PowerUnitSpeedLimitTrailer) {
                        
                        sltManagementPage.addUnitToInterface((PowerUnitSpeedLimitTrailer)unit);
                    }

                    if(unit instanceof PowerUnitArrowBoard) {
                        
                        powerArrowBoardPage.addUnitToInterface((PowerUnitArrowBoard) unit);
                    }

                    if (unit instanceof PowerUnitCamera) {
                        
                        powerCameraPage.addUnitToInterface((PowerUnitCamera)unit);
                    }

                    if(unit instanceof PowerUnitSolarCommSensor) {
                        
                        solarCommTrafficSensorPage.addUnitToInterface((PowerUnitSolarCommSensor) unit);
                    }
                }
                else if(changed)
                {
                    if(unit instanceof PowerUnitMessageBoard)
                        powerManagementPage.unitDataChanged();
                    if(unit instanceof PowerUnitRadarSpeedTrailer)
                        rstManagementPage.unitDataChanged();
                    if(unit instanceof PowerUnitSpeedLimitTrailer)
                        sltManagementPage.unitDataChanged();
                    if(unit instanceof PowerUnitArrowBoard)
                        powerArrowBoardPage.unitDataChanged();
                    if (unit instanceof PowerUnitCamera) 
                        powerCameraPage.unitDataChanged();
                    if(unit instanceof PowerUnitSolarCommSensor)
                        solarCommTrafficSensorPage.unitDataChanged();
                        
                    // A unit whose data changed to active is added to the map again; the map page
                    // is expected to tolerate an asset it already holds.
                    if(unit.unitData.active) {
                        mapPage.addAsset(unit);
                    }
                }

                // Every unit that reaches this point gets its connector run, whether it is new,
                // changed or unchanged, and whether or not it is active.
                connectorThreadPool.execute(unit.connector);
                unit.acquireHostRuntime();
            }
            catch(Exception ex)
            {
                Log.error("CC3000", ex);
            }
        }

        /**
         * Unlike createUnit, this neither registers the unit nor reports whether it changed;
         * unitList does both for the whole list.
         */
        private PowerUnit possiblyNewUnit(MsgCreateUnit msg) throws IOException {
            PowerUnit unit = assets.get(msg.id);

            if(unit == null) {
                unit = createNewUnit(msg);
            } else {
                unit.update(msg);
            }

            return unit;
        }

        private PowerUnit createNewUnit(MsgCreateUnit msg) throws IOException {
            UnitData ud = msg.toUnitData();

            // A null id becomes an empty string before the unit is built.
            if(ud.id == null)
            {
                ud.id = "";
            }

            // Each unit carries the credentials in force when it was built, so a later change to
            // serverCredential does not reach existing units.
            ud.solarnetOrganization = serverCredential.organization;
            ud.solarnetPassword = serverCredential.password;
            ud.solarnetUsername = serverCredential.username;


            MessageBoardCommunicator comm = MessageBoardCommunicator.getCommunicator(statelessUnitMultiplexer, ud);

            PowerUnit unit = null;

            // asset types: 0 message board, 2 arrow board, 3 SolarTrak, 4 camera, 6 SolarComm sensor
            if(msg.assetType == 0) {
                
                // An explicit board type takes precedence over the size check below. A non-empty
                // type other than the two named ones always gives a plain message board.
                if(!"".equals(msg.messageBoardType)) {
                    if("speedtrailer".equals(msg.messageBoardType)) {
                        unit = new PowerUnitSpeedLimitTrailer(mapPage, sltManagementPage, ud, comm);
                    }
                    else if("radartrailer".equals(msg.messageBoardType)) {
                        unit = new PowerUnitRadarSpeedTrailer(mapPage, rstManagementPage, ud, comm);
                    }
                    else {
                        unit = new PowerUnitMessageBoard(mapPage, powerManagementPage, ud, comm);
                    }
                } else {
                    // With no board type, a non-NTCIP board between 1 and 24 pixels in both width
                    // and height is treated as a radar speed trailer; for example 18x14 qualifies,
                    // while 48x27 or an NTCIP board of any size becomes a message board.
                    if(!"ntcip".equals(msg.connectionType) && msg.boardWidth > 0 && msg.boardWidth < 25 && msg.boardHeight > 0 && msg.boardHeight < 25) {
                        unit = new PowerUnitRadarSpeedTrailer(mapPage, rstManagementPage, ud, comm);
                        Log.info("CC3000", "unit %s has dimensions %dx%d", msg.name, msg.boardWidth, msg.boardHeight);
                    } else {
                        unit = new PowerUnitMessageBoard(mapPage, powerManagementPage, ud, comm);
                    }
                }
            }
            else if(msg.assetType == 2) {
                unit = new PowerUnitArrowBoard(mapPage, powerArrowBoardPage, ud, comm);
            }
            else if(msg.assetType == 4) {
                unit = new PowerUnitCamera(mapPage, powerCameraPage, ud, comm);
            }
            else if(msg.assetType == 3) {
                unit = new PowerUnitSolarTrak(mapPage, solartrakManagementPage, ud, comm);
            }
            else if(msg.assetType == 6) {
                unit = new PowerUnitSolarCommSensor(mapPage, solarCommTrafficSensorPage, ud, comm);
            }
            else {
                Log.warn("CC3000", "createNewUnit: Unrecognized asset type! (%d)", msg.assetType);
            }

            // A status sent with the creation message is applied at once, so the unit does not
            // start with an unknown connection state.
            if(unit != null && msg.connectionStatus != null)
            {
                unit.manager.connectionStatus(msg.connectionStatus);
            }

            return unit;
        }

        public void unitList(MsgUnitList msg) {
            Log.info("CC3000", "Got unit list (%d units).", msg.units.length);

            mapPage.clearAssets();
            powerManagementPage.clearAssets();
            powerArrowBoardPage.clearAssets();
            solarCommTrafficSensorPage.clearAssets();

            // Thirteen timestamps bracket the twelve stages below, and the log shows the time
            // between each adjacent pair.
            long[] benchmarks = new long[13];

            benchmarks[0] = System.nanoTime();

            HashMap<String, PowerUnit> new_units = new HashMap<>();
            ArrayList<PowerUnit> unit_list = new ArrayList<>();
            ArrayList<PowerUnitMessageBoard> message_boards = new ArrayList<>();
            ArrayList<PowerUnitRadarSpeedTrailer> rsts = new ArrayList<>();
            ArrayList<PowerUnitSpeedLimitTrailer> slts = new ArrayList<>();
            ArrayList<PowerUnitArrowBoard> arrow_boards = new ArrayList<>();
            ArrayList<PowerUnitCamera> cameras = new ArrayList<>();
            ArrayList<PowerUnitSolarTrak> solartraks = new ArrayList<>();
            ArrayList<PowerUnitSolarCommSensor> sc_traffic_sensors = new ArrayList<>();

            benchmarks[1] = System.nanoTime();

            // A unit that throws while being built is logged and skipped, so one bad entry does
            // not stop the rest of the list.
            for(MsgCreateUnit u : msg.units)
            {
                try
                {
                    PowerUnit unit = possiblyNewUnit(u);

                    if(unit == null) {
                        Log.error("CC3000", "Unable to create PowerUnit for unit " + u);
                    } else {
                        new_units.put(u.id, unit);
                        unit_list.add(unit);

                        // The checks run in order and stop at the first match, so a unit that is
                        // an instance of more than one of these types is listed on the earliest
                        // page only.
                        if(unit instanceof PowerUnitMessageBoard) {
                            message_boards.add((PowerUnitMessageBoard) unit);
                        } else if(unit instanceof PowerUnitSpeedLimitTrailer) {
                            slts.add((PowerUnitSpeedLimitTrailer) unit);
                        } else if(unit instanceof PowerUnitRadarSpeedTrailer) {
                            rsts.add((PowerUnitRadarSpeedTrailer) unit);
                        } else if(unit instanceof PowerUnitArrowBoard) {
                            arrow_boards.add((PowerUnitArrowBoard) unit);
                        } else if (unit instanceof PowerUnitCamera) {
                            cameras.add((PowerUnitCamera) unit);
                        } else if(unit instanceof PowerUnitSolarTrak) {
                            solartraks.add((PowerUnitSolarTrak) unit);
                        } else if(unit instanceof PowerUnitSolarCommSensor) {
                            Log.info("CC3000", "Found a traffic sensor!");
                            sc_traffic_sensors.add((PowerUnitSolarCommSensor) unit);
                        }
                        // Only active units get a connector task; inactive ones are still listed
                        // on every page.
                        if(u.active) {
                            connectorThreadPool.execute(unit.connector);
                        }
                    }
                }
                catch(Exception ex)
                {
                    Log.error("CC3000", ex);
                }
            }

            benchmarks[2] = System.nanoTime();

            // The map is replaced in one assignment after it is fully built, so readers never see
            // a partly filled map. Units missing from the new list drop out of it here.
            assets = new_units;

            // This runs only after the assignment above, so every unit is already findable by id
            // when it acquires its host runtime.
            for(PowerUnit u : unit_list)
            {
                u.acquireHostRuntime();
            }

            benchmarks[3] = System.nanoTime();

            mapPage.setUnits(unit_list);

            benchmarks[4] = System.nanoTime();

            powerManagementPage.setUnits(message_boards);

            benchmarks[5] = System.nanoTime();

            rstManagementPage.setUnits(rsts);

            benchmarks[6] = System.nanoTime();

            sltManagementPage.setUnits(slts);

            benchmarks[7] = System.nanoTime();

            powerArrowBoardPage.setUnits(arrow_boards);

            benchmarks[8] = System.nanoTime();

            powerCameraPage.setUnits(cameras);

            benchmarks[9] = System.nanoTime();

            solartrakManagementPage.setUnits(solartraks);

            benchmarks[10] = System.nanoTime();

            solarCommTrafficSensorPage.setUnits(sc_traffic_sensors);

            benchmarks[11] = System.nanoTime();

            // The lock is released on the first unit list only; later lists leave it finished.
            if(!unitsLoadedLock.isFinished())
            {
                unitsLoadedLock.finish();
            }

            benchmarks[12] = System.nanoTime();

            Log.info("CC3000", "unitList:\n%s", Utilities.formatBenchmarkTimings(benchmarks));
        }

        public void userList(MsgUserList msg) {
            Log.info("CC3000", "Received the user list: %s", msg);
            // The user list is dropped if the accounts page has not been created yet.
            if(accountsPage != null) {
                accountsPage.userList(msg);
            }
        }

        @Override
        public void deleteUser(MsgDeleteUserAccount msg) {
        }

        @Override
        public void deleteUnit(MsgDeleteUnit msg) {
        }

        @Override
        public void setCurrentUnit(MsgSetCurrentUnit msg) {
        }

        @Override
        public void setCurrentOrganization(MsgSetCurrentOrganization msg) {
        }

    }

    public MsgUserAccount solarnetAccount;
    
    public static String currentSolarNetOrganizationID;


}
