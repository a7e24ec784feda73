package com.seltanex.commandcenter;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgLogs;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgSmartZoneDemo;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneDemoManager;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.Benchmarks;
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

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener{
    
    /**
     * Static, so it affects every instance; when false the SmartZone map page is never given
     * units.
     */
    public static boolean SMARTZONE = false;

    public MapPage mapPage;
    public SmartZoneMapPage smartZoneMapPage;
    public PowerUnitMessageBoardPage powerManagementPage;
    public PowerUnitRadarSpeedTrailerPage rstManagementPage;
    public PowerUnitSpeedLimitTrailerPage sltManagementPage;
    public PowerUnitSolarTrakPage solartrakManagementPage;
    public PowerUnitForeignSensorsPage foreignSensorsManagementPage;
    public PowerUnitArrowBoardPage powerArrowBoardPage;
    public PowerUnitCameraPage powerCameraPage;
    public PowerUnitSolarCommSensorPage solarCommTrafficSensorPage;
    public JMenuItem organizationSettingsMenuItem;
    private SolarNetLogDialog solarnetLogDialog;
    
    public WaitLock unitsLoadedLock = new WaitLock();
    private WaitLock initialRequestLock = new WaitLock();

    static public class ServerCredential {
        public String organization;
        public String username;
        public String password;
    }
    public volatile ServerCredential serverCredential;
    
    
    /**
     * Maps unit id to PowerUnit. Callers must not hold on to this map, because unitList replaces
     * it with a new one.
     */
    HashMap < String, PowerUnit > assets = new HashMap<String, PowerUnit>();
    private final ArrayDeque<AugmentedRunnable<MsgResponse>> messageResponseQueue = new ArrayDeque<AugmentedRunnable<MsgResponse>>();
    public static ExecutorService connectorThreadPool;

    public MsgSetNotifications.NotificationGroup.Notification[] globalNotifications = new MsgSetNotifications.NotificationGroup.Notification[0];
    
    private StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;
    
    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler {
        @Override
        public void logs(MsgLogs msg) {
            solarnetLogDialog.setLogs(msg);
        }

        /**
         * Stores notifications for this command center,
         * notifications may be cleared, changed, etc., but 
         * we only keep the latest.
         */        
        @Override
        public void setNotifications(MsgSetNotifications msg) {
            for (MsgSetNotifications.NotificationGroup group : msg.notifications) {
                // A group with no unit ids replaces the global notifications outright; a later
                // global group in the same message overwrites an earlier one.
                if (group.unitIDs == null || group.unitIDs.length == 0) { // if no units indicated, message applies to all
                    Log.info("CC3000", "Got global notifications: %s", Arrays.toString(group.addNotifications));
                    globalNotifications = group.addNotifications;
                } else {
                    for (String unit_id : group.unitIDs) { // step through all units in the group
                        if (unit_id == null || "".equals(unit_id)) { // an empty unit id is treated as global
                            Log.info("CC3000", "Got global notifications: %s", Arrays.toString(group.addNotifications));
                            globalNotifications = group.addNotifications; // applies to all units, not just this one
                            continue;
                        }

                        // Notifications for an id not yet in assets are dropped with a warning and
                        // are not kept for a unit that arrives later.
                        final PowerUnit unit = assets.get(unit_id);
                        if(unit != null){
                            // The array is assigned by reference and replaces the unit's earlier
                            // notifications rather than adding to them.
                            unit.notifications = group.addNotifications;                            
                        }
                        else{
                            Log.warn("CC3000", "Received notification for non-existent Unit Entry %s", unit_id);
                        }
                    }
                }
            }
        }

        @Override
        public void createOrganization(MsgCreateOrganization msg) {
        }
        
        @Override
        public void smartZoneDemo(MsgSmartZoneDemo msg) {
            // Demo messages are ignored while no demo manager is set. Only the first true flag is
            // handled, in the order delete, reset, create, status.
            if(demoCreator != null) {
                if(msg.delete){
                    demoCreator.demoDeleted(msg.orgName, msg.orgID, msg.result);
                    // Deleting or creating a demo changes the set of organizations, so the list is
                    // requested again; reset and status do not change it.
                    requestSolarnetOrganizations();
                }
                else if(msg.reset) demoCreator.demoReset(msg.orgID, msg.result);
                else if(msg.create) {
                    demoCreator.demoCreated(msg.orgName, msg.orgID, msg.result);
                    requestSolarnetOrganizations();
                }
                else if(msg.status) demoCreator.demoStatus(msg.orgName, msg.orgID, msg.result);
            }
        }

        @Override
        public void handlePacket(MsgResponse msg) {
            Log.info("CC3000", "Got response from server: " + msg.success + ", \"" + msg.reason + '\"');
            final AugmentedRunnable<MsgResponse> r;
            // The queue is shared with the threads that send requests, so polling is done under
            // its own lock while the callback itself runs outside it.
            synchronized (messageResponseQueue) {
                // Responses are matched to requests purely by arrival order: the oldest queued
                // callback gets this response. An enqueued callback without a matching sent
                // request would shift every later response onto the wrong callback. When the queue
                // is empty the response is only logged.
                r = messageResponseQueue.pollFirst();
            }
            if (r != null) {
                r.run(msg);
            }
        }

        @Override
        public void createAccount(MsgCreateAccount msg) {
        }

        /**
         * Receives unit information from the server; the real
         * work of creating PowerUnits is done in a separate method.
         */
        @Override
        public void createUnit(MsgCreateUnit msg) {
            Log.info("CC3000", "createUnit(" + msg + ")");
                
            // Ignore units that are not in this organization.
            if (!msg.organization.equals(currentSolarNetOrganizationID)) {
                Log.info("CC3000", "Got a createUnit message for a unit which is not in our organization!");
                return;
            }
            
            try {
                PowerUnit unit = assets.get(msg.id);
                boolean changed = false;
                if (unit == null) {
                    unit = createNewUnit(msg);
                } else {
                    changed = unit.update(msg);
                }
                
                if (unit == null) {
                    Log.warn("CC3000", "Unable to create unit for message %s", msg);
                    return;
                }

                // A unit that was just created is not yet in assets, so this branch adds it and
                // registers it with every page whose type it matches. A unit that already existed
                // only notifies the pages when update reported a change.
                if (!assets.containsKey(msg.id)) {
                    assets.put(msg.id, unit);
                    if (unit.unitData.active)
                        mapPage.addAsset(unit);
                    if (unit instanceof PowerUnitMessageBoard) {
                        powerManagementPage.addNewUnitToInterface((PowerUnitMessageBoard)unit);
                    }
                    if (unit instanceof PowerUnitRadarSpeedTrailer) {
                        rstManagementPage.addUnitToInterface((PowerUnitRadarSpeedTrailer)unit);
                    }
                    if (unit instanceof PowerUnitSpeedLimitTrailer) {
                        sltManagementPage.addUnitToInterface((PowerUnitSpeedLimitTrailer)unit);
                    }
                    if (unit instanceof PowerUnitArrowBoard) {
                        powerArrowBoardPage.addUnitToInterface((PowerUnitArrowBoard)unit);
                    }
                    if (unit instanceof PowerUnitCamera) {
                        powerCameraPage.addUnitToInterface((PowerUnitCamera)unit);
                    }
                    if(unit instanceof PowerUnitSolarCommSensor) {
                        solarCommTrafficSensorPage.addUnitToInterface((PowerUnitSolarCommSensor)unit);
                    }
                    if(unit instanceof PowerUnitForeignSensor) {
                        foreignSensorsManagementPage.addUnitToInterface((PowerUnitForeignSensor)unit);
                    }
                } else if (changed){
                    if (unit instanceof PowerUnitMessageBoard) {
                        powerManagementPage.unitDataChanged();
                    }
                    if (unit instanceof PowerUnitRadarSpeedTrailer) {
                        rstManagementPage.unitDataChanged();
                    }
                    if (unit instanceof PowerUnitSpeedLimitTrailer) {
                        sltManagementPage.unitDataChanged();
                    }
                    if (unit instanceof PowerUnitArrowBoard) {
                        powerArrowBoardPage.unitDataChanged();
                    }
                    if (unit instanceof PowerUnitCamera) {
                        powerCameraPage.unitDataChanged();
                    }
                    if(unit instanceof PowerUnitSolarCommSensor) {
                        solarCommTrafficSensorPage.unitDataChanged();
                    }
                    if(unit instanceof PowerUnitForeignSensor) {
                        foreignSensorsManagementPage.unitDataChanged();
                    }
                    // addAsset is called again for a changed active unit; a unit that became
                    // inactive is not removed from the map here.
                    if (unit.unitData.active)
                        mapPage.addAsset(unit);
                }

                // The connector is submitted on every createUnit, for new and already known units
                // alike.
                connectorThreadPool.execute(unit.connector);

                unit.acquireHostRuntime();
            } catch (Exception ex) {
                Log.error("CC3000", ex);
            }
        }

        /**
         * Gets the PowerUnit associated with MsgCreateUnit from assets map then
         * calls createNewUnit if not in assets.
         */
        private PowerUnit possiblyNewUnit(final MsgCreateUnit msg) throws IOException {
            PowerUnit unit = assets.get(msg.id);
            if (unit == null) {
                unit = createNewUnit(msg);
            } else {
                /*
                 * Update the state of the pre-existing unit.
                 */
                unit.update(msg);
            }
            return unit;
        }
        
        /**
         * Creates the new PowerUnit object for the message's asset type,
         * wired to the map pages and the management page of that type.
         */
        private PowerUnit createNewUnit(MsgCreateUnit msg) throws IOException {
            UnitData ud = msg.toUnitData();
            // A null id becomes the empty string, so the unit data always has a non-null id.
            if(ud.id == null)
                ud.id = "";

            // Every unit carries the command center's own SolarNet credentials, so
            // serverCredential must be set before any unit is created.
            ud.solarnetOrganization = serverCredential.organization;
            ud.solarnetPassword = serverCredential.password;
            ud.solarnetUsername = serverCredential.username;

            MessageBoardCommunicator comm = MessageBoardCommunicator.getCommunicator(
                    statelessUnitMultiplexer, ud);

            PowerUnit unit = null;
            if (msg.assetType == 0) {
                // An empty board type means the kind of board is unknown. A null board type is not
                // empty, so it takes this branch and ends up as a plain message board.
                if(!"".equals(msg.messageBoardType)) {
                    if("speedtrailer".equals(msg.messageBoardType)) {
                        unit = new PowerUnitSpeedLimitTrailer(mapPage, smartZoneMapPage, sltManagementPage, ud, comm);
                    }
                    else if("radartrailer".equals(msg.messageBoardType) || "rst-v".equals(msg.messageBoardType)) { 
                        unit = new PowerUnitRadarSpeedTrailer(mapPage, smartZoneMapPage, rstManagementPage, ud, comm);
                    } else { 
                        unit = new PowerUnitMessageBoard(mapPage, smartZoneMapPage, powerManagementPage, ud, comm);
                    } 
                } else { // no board type given; guess from the board size
                    // Without a board type, NTCIP connections and sizes outside 1..24 in either
                    // dimension count as message boards. A size such as 20x16 is treated as a
                    // radar speed trailer.
                    if("ntcip".equals(msg.connectionType) || msg.boardWidth > 24 || msg.boardWidth < 1 || msg.boardHeight > 24 || msg.boardHeight < 1) {
                        unit = new PowerUnitMessageBoard(mapPage, smartZoneMapPage, powerManagementPage, ud, comm);
                    } else {
                        unit = new PowerUnitRadarSpeedTrailer(mapPage, smartZoneMapPage, rstManagementPage, ud, comm);
                        Log.info("CC3000", "unit %s has dimensions %dx%d", msg.name, msg.boardWidth, msg.boardHeight);
                    }
                }
            }
            else if (msg.assetType == 2) {
                unit = new PowerUnitArrowBoard(mapPage, smartZoneMapPage, powerArrowBoardPage, ud, comm);
            }
            else if (msg.assetType == 4) {
                unit = new PowerUnitCamera(mapPage, smartZoneMapPage, powerCameraPage, ud, comm);
            }
            else if (msg.assetType == 3) {
                unit = new PowerUnitSolarTrak(mapPage, smartZoneMapPage, solartrakManagementPage, ud, comm);
            }
            else if (msg.assetType == 7) { 
                unit = new PowerUnitForeignSensor(mapPage, smartZoneMapPage, foreignSensorsManagementPage, ud, comm);
            }
            else if (msg.assetType == 6) {
                unit = new PowerUnitSolarCommSensor(mapPage, smartZoneMapPage, solarCommTrafficSensorPage, ud, comm);
            }
            else {Log.warn("CC3000", "createNewUnit: Unrecognized asset type! (%d)", msg.assetType); }

            // The initial connection status is passed on only when the message carries one.
            if (unit != null && msg.connectionStatus != null) {
                unit.manager.connectionStatus(msg.connectionStatus);
            }
            return unit;
        }

        @Override
        public void unitList(MsgUnitList msg) {

            Log.info("CC3000", "Got unit list (%d units).", msg.units.length);

            // Only these four pages are cleared up front; the other pages are refreshed solely by
            // their setUnits calls further down.
            mapPage.clearAssets();
            powerManagementPage.clearAssets();
            powerArrowBoardPage.clearAssets();
            solarCommTrafficSensorPage.clearAssets();
            
            final Benchmarks benchmarks = new Benchmarks();
            final HashMap < String, PowerUnit > new_units = new HashMap < String, PowerUnit > ();
            final ArrayList < PowerUnit > unit_list = new ArrayList < PowerUnit > ();
            final ArrayList < PowerUnitMessageBoard > message_boards = new ArrayList < PowerUnitMessageBoard > ();
            final ArrayList < PowerUnitRadarSpeedTrailer > rsts = new ArrayList < PowerUnitRadarSpeedTrailer > ();
            final ArrayList < PowerUnitSpeedLimitTrailer > slts = new ArrayList < PowerUnitSpeedLimitTrailer > ();
            final ArrayList < PowerUnitArrowBoard > arrow_boards = new ArrayList < PowerUnitArrowBoard > ();
            final ArrayList < PowerUnitCamera > cameras = new ArrayList < PowerUnitCamera > ();
            final ArrayList < PowerUnitSolarTrak > solartraks = new ArrayList < PowerUnitSolarTrak > ();
            final ArrayList < PowerUnitForeignSensor > foreignSensors = new ArrayList < PowerUnitForeignSensor > ();
            final ArrayList < PowerUnitSolarCommSensor > sc_traffic_sensors = new ArrayList < PowerUnitSolarCommSensor > ();
            
            benchmarks.mark("create lists");
            
            // A unit that fails to build, or throws, is logged and skipped; the rest of the list
            // is still processed.
            for (MsgCreateUnit u: msg.units) {
                try {
                    PowerUnit unit = possiblyNewUnit(u);
                    if (unit == null) {
                        Log.error("CC3000", "Unable to create PowerUnit for unit " + u);
                        continue; //skip
                    }

                    // A duplicate id in the list overwrites the earlier entry in new_units, but
                    // both objects stay in unit_list and in the per-type lists.
                    new_units.put(u.id, unit);
                    unit_list.add(unit);

                    // Each unit goes into only the first matching per-type list in this chain,
                    // while createUnit checks every type separately.
                    if (unit instanceof PowerUnitMessageBoard) {
                       message_boards.add((PowerUnitMessageBoard) unit); 
                    } else if (unit instanceof PowerUnitSpeedLimitTrailer) {
                       slts.add((PowerUnitSpeedLimitTrailer) unit);
                    } else if (unit instanceof PowerUnitRadarSpeedTrailer) {
                       rsts.add((PowerUnitRadarSpeedTrailer) unit);
                    } else if (unit instanceof PowerUnitArrowBoard) {
                       arrow_boards.add((PowerUnitArrowBoard) unit);
                    } else if (unit instanceof PowerUnitCamera) {
                       cameras.add((PowerUnitCamera) unit);
                    } else if (unit instanceof PowerUnitSolarTrak) {
                        solartraks.add((PowerUnitSolarTrak) unit);
                    } else if (unit instanceof PowerUnitForeignSensor) {
                       foreignSensors.add((PowerUnitForeignSensor) unit);
                    } else if (unit instanceof PowerUnitSolarCommSensor) {
                        Log.info("CC3000", "Found a traffic sensor!");
                        sc_traffic_sensors.add((PowerUnitSolarCommSensor) unit);
                    }

                    // Only active units get a connector started here, while createUnit starts one
                    // for every unit it receives.
                    if(u.active) {
                        connectorThreadPool.execute(unit.connector);
                    }
                } catch (Exception ex) {
                    Log.error("CC3000", ex);
                }
            }

            benchmarks.mark("populate units");
            
            // The map is replaced as a whole, not merged, so any unit missing from this list drops
            // out of the assets. Units are added to new_units before the swap, so lookups made
            // during the loop still see the previous map.
            assets = new_units;
            
            // Hosts are acquired only after the new map is in place, so every unit in the list is
            // already reachable by id when this runs.
            for(PowerUnit u: unit_list) {
                u.acquireHostRuntime();
            }

            benchmarks.mark("acquire hosts");
            
            mapPage.setUnits( unit_list );

            benchmarks.mark("mapPage");
            
            powerManagementPage.setUnits( message_boards );

            benchmarks.mark("powerManagementPage");
            
            rstManagementPage.setUnits( rsts );

            benchmarks.mark("rstManagementPage");
            
            sltManagementPage.setUnits( slts );
            
            benchmarks.mark("sltManagementPage");
            
            powerArrowBoardPage.setUnits( arrow_boards );
            
            benchmarks.mark("powerArrowBoardPage");
            
            powerCameraPage.setUnits( cameras );
            
            benchmarks.mark("powerCameraPage");
            
            solartrakManagementPage.setUnits( solartraks );  
            
            benchmarks.mark("solartrakManagementPage");
            
            foreignSensorsManagementPage.setUnits( foreignSensors );
            
            benchmarks.mark("foreignSensorsManagementPage");
            
            solarCommTrafficSensorPage.setUnits( sc_traffic_sensors );

            benchmarks.mark("solarCommTrafficSensorPage");
            
            
            if (SMARTZONE)
            {
                smartZoneMapPage.setUnits(unit_list);
                
                benchmarks.mark("smartZoneMapPage");
            }

            // Guarded so a later unit list does not finish the lock a second time; code waiting on
            // unitsLoadedLock is released by the first list only.
            if ( !unitsLoadedLock.isFinished() )
                unitsLoadedLock.finish();
            
            benchmarks.mark("unitsLoadedLock");
            
            Log.info( "CC3000", "unitList:\n%s", benchmarks.format() );
        }
    }
    
    public static String currentSolarNetOrganizationID;
    
    /**
     * Servers are tried in the given order with a 10-second connect timeout each; the first reply
     * line, trimmed, is the answer. If every server fails, the first server is returned, so
     * servers must not be empty.
     */
    private String queryOrganizationServer(final String organization, final String[] servers) {
        for(final String server : servers) {
            try(final Socket sock = new Socket()) {
                final InetSocketAddress addr = new InetSocketAddress(server, 2013);
                Log.info("CC3000", "Querying %s", server);
                sock.connect(addr, 10_000);
                final OutputStream out = sock.getOutputStream();
                // The organization goes out as one newline-terminated line in the platform's
                // default charset.
                out.write((organization+"\n").getBytes());
                final BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                // A server that closes without replying makes readLine return null. The resulting
                // NullPointerException is not among the caught types, so it leaves the loop and
                // skips the remaining servers.
                return in.readLine().trim();
            } catch(IllegalArgumentException | SecurityException | IOException ex) {
                Log.error("CC3000", ex);
            }
        }
        return servers[0];
    }

    /**
     * Queries the organization settings when the account can create accounts;
     * otherwise marks the initial requests as finished.
     */
    private void makeInitialRequests() {
        // When settings are queried, initialRequestLock is left open here and must be finished
        // once the reply is handled.
        try {
            if (solarnetAccount != null && solarnetAccount.canCreateAccounts) {
                MsgOrganizationSettings msg = new MsgOrganizationSettings();
                msg.query = true;
                solarnetControlProtocol.sendMessage(msg);
            } else {
                initialRequestLock.finish();
            }
        } catch (Exception ex) {
            Log.error("CC3000", ex);
        }
    }

    private void setSolarNetMenuBasedOnAccount() {
        try {
            if (solarnetAccount != null)
                organizationSettingsMenuItem.setEnabled(solarnetAccount.canCreateAccounts);
        } catch (Exception | Error ex) {
            Log.error("CC3000", ex);
        }
    }

    public volatile SolarNetControlProtocol solarnetControlProtocol;
    public MsgUserAccount solarnetAccount;
    public static SmartZoneDemoManager demoCreator;

}
