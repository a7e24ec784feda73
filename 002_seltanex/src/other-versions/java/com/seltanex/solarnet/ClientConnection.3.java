package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionlessProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgDebugUnit;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnit;
import com.seltanex.protocols.solarnetcontrol.MsgFont;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgRequestReconnect;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgSetUnitRestrictionList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.render.DisplayFont;
import com.seltanex.util.Utilities;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.mongodb.morphia.query.Query;

public class ClientConnection extends RemoteConnection {

	Organization organization;

	UserAccount account;

	// Handles the solarnet control messages sent by the client.
	class MySolarNetControlChannel extends SolarNetControlPacketHandler {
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

				SolarNetServer.solarnetCollaborator.changedNotifications(group.unitIDs);
			}

			sendNotifications();

		}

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
				
				try {
					client.solarnetControlProtocol.sendMessage(organization.getSettings());
				} catch(IOException ex) {
					warn(ex);
				}
 			}
		}

		@Override
		public void debugUnit(MsgDebugUnit msg) {
			Asset a = SolarNetServer.units.get(msg.unitID);

			if(a != null) {
				a.debug();
			}
		}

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
	}

}
