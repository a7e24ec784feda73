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

public class ClientConnection extends RemoteConnection {

    protected SolarNetLibrarian solarnetLibrarianProtocol;

    Organization organization;
    UserAccount account;
    private ClientCarrierConnection clientCarrierConnection;
    public IdentityHashMap<ClientConnection,String> organizationsListeners = new IdentityHashMap<ClientConnection,String>();

    class MySolarNetControlChannel extends SolarNetControlPacketHandler
    {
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
            // This only logs. The placement itself is blocked further down, where msg.organization
            // is nulled for the same accounts.
            if (!ClientConnection.this.account.canCreateOrganizations && msg.organization != null && !"".equals(msg.organization) && !msg.organization.equals(organization.id.toString()) && !msg.organization.equals(organization.name))
            {
                Log.info("CLIENT_CONNECTION", "createUnit: non-sysadmin is trying to place the unit into somebody else's organization! (%s.%s -> %s)", ClientConnection.this.account.organization.name, ClientConnection.this.account.username, msg.organization);
            }

            if (ClientConnection.this.account.canCreateOrganizations)
            {
                if (msg.reassignOrganization != null)
                {
                    // An unknown reassignment ID is dropped instead of rejected, so the rest of
                    // the edit still applies.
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

            // Non-superusers may never set connection fields on an existing SolarComm unit, or on
            // a new unit that carries a SolarTrak serial number; both fields are nulled so the
            // stored values stay as they are.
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

                        // A "vpn:" prefixed address skips the VPN-range check below, so only a
                        // bare address is tested with isSolarNetVPN.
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
                        // An exception thrown by the matching or the VPN check is only logged, and
                        // the edit then goes ahead with the address as sent.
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

            // The default is the connection's current organization. An unknown or null
            // msg.organization also falls back to it, so msg.organization always ends up as a
            // valid ID string.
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
            boolean organization_reassignment = false;
            // The flag is set only for an existing unit whose target organization exists and
            // differs from its current one. Reassigning to the same organization counts as a plain
            // edit.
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

            // This must be captured before createOrModify, because the message's id field may be
            // filled in during creation.
            boolean creation = msg.id == null;

            Asset a = Asset.createOrModify(msg);

            if (a == null)
            {
                Log.error("CLIENT_CONNECTION", "Unable to create or modify: " + msg);
                // "[unknown]" is sent in place of a unit ID, since no asset was produced.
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

                    // A new unit gets global notifications from the users of its own organization
                    // and from the SolarTech organization. A reassigned unit gets them only from
                    // its new organization's users, and then every global notification that does
                    // not belong there is reaped.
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
                        for (UserAccount acct : a.organization.getUserAccounts())
                        {
                            // Each account is wrapped on its own so that one failing account does
                            // not stop the others or skip the reap that follows.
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

                sendResponse(true, a.getMongoID());
            }
        }

        @Override
        public void getUnitList (MsgGetUnitList msg)
        {
            long[] benchmarks = new long[4];
            benchmarks[0] = System.nanoTime();

            Organization org = organization;

            // Only organization managers may list another organization's units. An unknown ID
            // gives a null org, and the org.id dereference below would then fail.
            if (msg.organization != null && ClientConnection.this.account.canCreateOrganizations)
            {
                org = SolarNetServer.organizations.get(msg.organization);
            }

            // If there is a restriction list, honor it. 

            ArrayList<String> restriction_list = account.permittedUnits;
            // An empty permittedUnits list means no restriction, so null here tells the loop to
            // skip the filter.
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

                // Users who cannot configure units get neither address nor password. Configurers
                // without organization rights see "N/A" on SolarComm units, which shows an address
                // exists but hides its value.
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
                // Per-unit timing: a unit that takes more than 100,000,000 ns (100 ms) is logged
                // in milliseconds, for example 250,000,000 ns is logged as 250ms.
                if (asset_stop_time - asset_start_time > 100_000_000) // 100 ms
                {
                    Log.info("CLIENT_CONNECTION", "%s.getUnitList: %s took %,dms (id==%s)", organization.name, a.getName(), (asset_stop_time - asset_start_time)/1_000_000, a.getMongoID());
                }
            }
            list.units = unit_list.toArray(new MsgCreateUnit[unit_list.size()]);

            benchmarks[2] = System.nanoTime();

            sendSolarnetControlMessage(list);

            benchmarks[3] = System.nanoTime();
            // Total time from the first to the last mark is compared against the same 100 ms
            // threshold before the phase breakdown is logged.
            if (benchmarks[benchmarks.length-1] - benchmarks[0] > 100_000_000)
            { // 100 ms
                Log.info("CLIENT_CONNECTION", "%s.getUnitList:\n%s", organization.name, Utilities.formatBenchmarkTimings(benchmarks));
            }
        }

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

            // The request object is reused as the reply, so the query flag is cleared to mark it
            // as a response.
            msg.query = false;

            // A unit is unassigned when its organization is null. This scans every unit on the
            // server, not just one organization.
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
                // Unlike getUnitList, this lookup is by organization name, not by ID.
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

            // The list message is followed by a separate success response, so the client receives
            // two messages.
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

        @Override
        public void deleteUnit (MsgDeleteUnit unit)
        {
            // This always refuses. The stack dump records in the log where the delete request came
            // from.
            sendResponse(false, "Deleting is not supported. Please mark the unit deleted instead.");
            Thread.dumpStack();
        }

        @Override
        public void setCurrentUnit (MsgSetCurrentUnit msg)
        {
            // Check if this user is really able to access this unit.
            Asset u = organization.getAsset(msg.unitID);
            if (u != null)
            {
                // An empty permittedUnits list allows every unit in the current organization;
                // otherwise the ID must appear in the list.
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
                // Listeners are detached from the old organization before the switch, so that its
                // events stop reaching this connection. The librarian protocol is not re-added to
                // the new library here.
                if (organization != null)
                {
                    organization.library.removeListener(solarnetLibrarianProtocol);
                    organization.removeListener(ClientConnection.this);
                }
                account.library.removeListener(solarnetLibrarianProtocol);
                organization = org;
                if (clientCarrierConnection != null)
                {
                    clientCarrierConnection.setOrganization(org);
                }
                organization.addListener(ClientConnection.this);
                Log.info("CLIENT_CONNECTION", "Switched organizations to %s", organization.name);
                sendResponse(true, "changed organization to " + organization.name);
            }
        }

        @Override
        public void getOrganizationList (MsgGetOrganizationList msg)
        {
            if (!ClientConnection.this.account.canCreateOrganizations)
            {
                sendNoPermissionResponse();
                return;
            }

            // Registering the connection makes it receive later organization-list updates; the
            // value stored with it is just a placeholder.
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

        private void sendNotifications()
        {
            // we need to look for all notifications that have been set for this
            // user account and send them to the client.
            ObjectId acct_id = account.id;

            MsgSetNotifications response = new MsgSetNotifications();

            // One group is built per unit, even when it has no matching conditions. Only
            // conditions owned by this account are included.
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
            // The group with an empty unit ID holds this account's global notifications.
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

        private final boolean isUnitPermitted (String unitID)
        {
            // An empty permittedUnits list means every unit is permitted.
            return account.permittedUnits.isEmpty() || account.permittedUnits.contains(unitID);
        }
    }
}
