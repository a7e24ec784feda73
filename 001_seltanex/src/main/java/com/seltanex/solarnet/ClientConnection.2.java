package com.seltanex.solarnet;

import com.seltanex.info.Log;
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
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.util.Utilities;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import org.bson.types.ObjectId;

public class ClientConnection extends RemoteConnection
{

    protected SolarNetLibrarian solarnetLibrarianProtocol;

    /**
     * The Units that are currently visible to this ClientConnection.
     */
    Organization organization;

    /**
     * The account under which this client connection is running.
     */
    UserAccount account;

    /**
     * The currently active carrier connection for this client. Null if no carrier connection has been made.
     */
    private ClientCarrierConnection clientCarrierConnection;

    /**
     * Answers the solarnet control messages sent by a connected client.
     */
    class MySolarNetControlChannel extends SolarNetControlPacketHandler
    {

        @Override
        public void createUnit(MsgCreateUnit msg) {
            Log.info("CLIENT_CONNECTION", "%s.%s: createUnit(%s)", organization.name, account.username, msg);

            if(!account.canConfigureUnit) {
                Log.info("CLIENT_CONNECTION", "createUnit: %s.%s does not have permissions to configure units.", account.organization.name, account.username);
                sendNoPermissionResponse();
                return;
            }
            // A non-sysadmin naming another organization is only logged at this point; the request
            // is not refused here, because the later block clears msg.organization for any account
            // without canCreateOrganizations, so the unit stays in the caller's organization.
            if(!account.canCreateOrganizations && (msg.organization != null && !"".equals(msg.organization)) && !((msg.organization.equals(organization.id.toString())) || (msg.organization.equals(organization.name)))) {
                Log.info("CLIENT_CONNECTION", "createUnit: non-sysadmin is trying to place the unit into somebody else's organization! (%s.%s -> %s)", account.organization.name, account.username, msg.organization);
            }
            // An edit by a non-sysadmin must target a unit already in the current organization
            // and, when the account has a permitted-unit list, one on that list. A null msg.id
            // means creation and skips this check.
            if(!account.canCreateOrganizations && (msg.id != null) && ((organization.getAsset(msg.id) == null) || !isUnitPermitted(msg.id))) {
                Log.info("CLIENT_CONNECTION", "createUnit: %s.%s is not permitted to modify unit %s.", account.organization.name, account.username, msg.id);
                sendNoPermissionResponse();
                return;
            }
            // Only accounts that can create organizations may move a unit. An unknown target ID is
            // dropped rather than refused, so the rest of the edit still goes through.
            if(account.canCreateOrganizations) {
                if((msg.reassignOrganization != null) 
                   && (!SolarNetServer.organizations.containsKey(msg.reassignOrganization))) {
                    Log.error("CLIENT_CONNECTION", "Invalid reassign organization ID: %s", msg.reassignOrganization);
                    msg.reassignOrganization = null;
                }
            } else {
                msg.reassignOrganization = null;
                msg.organization = null;
            }
            // Non-superusers may not change how SolarComm devices or units with a SolarTrak serial
            // are reached. Clearing both connection fields leaves the stored values as they are
            // for that request.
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

                // The address checks run only for non-superusers. An empty or null address is
                // never checked.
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
                            if (SolartechCommunicator.isSolarNetVPN(msg.connectionAddress)) {
                                Log.info("CLIENT_CONNECTION", "Rejecting unit edit because it is for a 10.x.x.x network address.");
                                sendNoPermissionResponse();
                                return;
                            }
                        }
                    } catch(Exception ex) {
                        Log.error("CLIENT_CONNECTION", ex);
                    }
                }
            } else {
                // We can't have the SolarCommID get wiped out.
                if ((msg.id != null) && (!"root".equals(account.username))) {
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
            
            // The caller's own organization is the default. A sysadmin's msg.organization is used
            // only when it is a key of SolarNetServer.organizations. The lookup is synchronized on
            // the map, but the containsKey test before it is not.
            Organization org = organization;
            if((msg.organization != null) && (SolarNetServer.organizations.containsKey(msg.organization))) {
                synchronized(SolarNetServer.organizations) {
                    org = SolarNetServer.organizations.get(msg.organization);
                }
            }
            // From here on msg.organization always holds the chosen organization's ID string,
            // replacing any name the client sent.
            msg.organization = org.id.toString();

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
            // A reassignment counts only for an existing unit, a non-empty target that exists, and
            // a target that differs from the unit's current organization.
            if(
               (msg.id != null)
               && (msg.reassignOrganization != null)
               && (!"".equals(msg.reassignOrganization))
               && (SolarNetServer.organizations.get(msg.reassignOrganization) != null)
               ) {
                Asset u = SolarNetServer.units.get(msg.id);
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
            
            // This must be captured before createOrModify, because a null msg.id is what marks
            // creation.
            boolean creation = (msg.id == null);

            Asset a = Asset.createOrModify(msg);

            if(a == null) {
                Log.error("CLIENT_CONNECTION", "Unable to create or modify: " + msg);
                sendResponse(false, "[unknown]");
            } else {
                try {
                    ArrayList<Asset> list = new ArrayList<Asset>();
                    list.add(a);
                    // A new unit gets global notifications from its organization's accounts and
                    // from the server's own organization. A reassigned unit gets them from its new
                    // organization's accounts, each account guarded separately so one failure does
                    // not stop the rest, and then it reaps the old ones. A failure here is logged
                    // but still answers success, because the unit is already saved.
                    if(creation) {
                        // Apply the global notifications of the organization's accounts to the new unit.
                        for(UserAccount acct : a.organization.getUserAccounts()) {
                            acct.applyGlobalNotifications(list);
                        }
                        // Accounts of the server's own organization get theirs applied as well.
                        for(UserAccount acct : SolarNetServer.getSolarTechOrganization().getUserAccounts()) {
                            acct.applyGlobalNotifications(list);
                        }
                    } else if (organization_reassignment) {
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
                    Log.error("CLIENT_CONNECTION", ex);
                }
                sendResponse(true, a.getMongoID());
            }
        }

        @Override
        public void getUnitList(MsgGetUnitList msg) {
            // The four timestamps mark start, setup done, list built and sent. Timings are logged
            // only when the whole call exceeds 100 ms (100 * 1,000,000 ns).
            long[] benchmarks = new long[4];
            benchmarks[0] = System.nanoTime();

            Organization org = organization;
            // Only sysadmins may list another organization. An unknown name yields null here.
            if((msg.organization != null) && (account.canCreateOrganizations)) {
                org = SolarNetServer.organizations.get(msg.organization);
            }
            
            // An empty permitted-unit list means no restriction; null marks this for the loop
            // below.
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
                    
                    // Accounts that cannot configure units never receive addresses or passwords.
                    // Configurators outside the sysadmin role see "N/A" in place of SolarComm
                    // device addresses.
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
                    // A single asset taking more than 100 ms to describe is logged on its own,
                    // with its duration in milliseconds.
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

        @Override
        public void unassignedUnits(MsgGetUnassignedUnits msg) {
            if(!account.canCreateOrganizations) {
                sendNoPermissionResponse();
                return;
            }

            ArrayList<MsgGetUnassignedUnits.Info> unassigned = new ArrayList<MsgGetUnassignedUnits.Info>();

            // The request message is reused as the reply, with query cleared to mark it as an
            // answer.
            msg.query = false;
            for(Asset a : SolarNetServer.units.values()) {
                // A unit with no organization counts as unassigned.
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

        @Override
        public void getUserList(MsgGetUserList msg) {
            long[] benchmarks = new long[4];
            benchmarks[0] = System.nanoTime();

            if(!account.canCreateAccounts) {
                sendNoPermissionResponse();
                return;
            }

            Organization org = organization;
            // Here the organization is looked up by name, while getUnitList and
            // setCurrentOrganization use the map key.
            if((msg.organization != null) && (account.canCreateOrganizations)) {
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
            // The list message is sent before the success response.
            list.users = l.toArray(MsgUserAccount.NULL_ARRAY);

            benchmarks[2] = System.nanoTime();
                            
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
            sendResponse(false, "Deleting is not supported. Please mark the unit deleted instead.");
            // The stack is dumped so that callers still trying to delete can be traced.
            Thread.dumpStack();
        }

        @Override
        public void setCurrentUnit(MsgSetCurrentUnit msg) {
            Asset u = organization.getAsset(msg.unitID);
            if(u != null) {
                // An empty permitted-unit list allows every unit in the organization.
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
                // Listeners on the old organization and the account library are removed before
                // switching, so that events for the previous organization no longer reach this
                // client.
                if(organization != null) {
                    organization.library.removeListener(solarnetLibrarianProtocol);
                    organization.removeListener(ClientConnection.this);
                }

                account.library.removeListener(solarnetLibrarianProtocol);

                organization = org;
                // An active carrier connection must follow the switch too.
                if(clientCarrierConnection != null)
                    clientCarrierConnection.setOrganization(org);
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
                // Registering in the identity map keeps this connection among those that receive
                // the organization list. A repeated request overwrites the same key.
                synchronized(organizationsListeners) {
                    organizationsListeners.put(ClientConnection.this, "");
                }

                // The success response is sent from the callback, after the list itself.
                sendOrganizationList(() -> {sendResponse(true, "Sent the organization list");} );
            }
        }

        @Override
        public void getNotifications(MsgGetNotifications msg) {
            sendNotifications();
        }

        private void sendNotifications() {
            ObjectId acct_id = account.id;

            MsgSetNotifications response = new MsgSetNotifications();
            
            // One group is built per unit, holding only the conditions owned by this account. A
            // unit with none still gets an empty group.
            for(Asset u : organization.getUnitList()) {
                MsgSetNotifications.NotificationGroup g = new MsgSetNotifications.NotificationGroup();
                g.addUnit(u.getMongoID());
                for(NotificationCondition n : u.getNotificationConditions()) {
                    if(acct_id.equals(n.userAccountId)) {
                        g.add(n.getNotification());
                    }
                }
                response.addNotifications(g);
            }

            MsgSetNotifications.NotificationGroup gn = new MsgSetNotifications.NotificationGroup();
            // The group under the empty unit ID carries the account-wide notifications.
            gn.addUnit("");

            for(NotificationCondition n : account.globalNotifications) {
                gn.add(n.getNotification());
            }

            response.addNotifications(gn);
            response.finalize();

            sendSolarnetControlMessage(response);
        }

        private final boolean isUnitPermitted(String unitID) {
            // An empty list permits every unit.
            if (account.permittedUnits.isEmpty()) return true;
            if (account.permittedUnits.contains(unitID)) return true;
            return false;
        }

    }

    /** Connections that asked for the organization list. */
    public IdentityHashMap<ClientConnection, String> organizationsListeners = new IdentityHashMap<ClientConnection, String>();

}
