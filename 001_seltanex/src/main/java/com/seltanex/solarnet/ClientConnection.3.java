package com.seltanex.solarnet;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionlessProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgDebugUnit;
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

public class ClientConnection extends RemoteConnection
{
    Organization organization;
    UserAccount account;

	class MySolarNetControlChannel extends SolarNetControlPacketHandler
	{
	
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
						Asset board = organization.getAsset(unitID);
						
						if(group.addNotifications != null)
						{
							if(isUnitPermitted(unitID))
							{
								Log.info("CLIENT_CONNECTION", "Adding per unit notifications %s to %s", Arrays.toString(group.addNotifications), board.getLoggingID());
								for(MsgSetNotifications.NotificationGroup.Notification n : group.addNotifications)
								{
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
							if(!account.globalNotifications.contains(condition))
								accountChanged = account.globalNotifications.add(condition);
							else
								Log.info("CLIENT_CONNECTION", "\tSkipping %s, global notification already exists", n.condition);
						}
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
					if(globalNotificationsChanged)
					{
						account.applyGlobalNotifications();
					}
				}
				SolarNetServer.solarnetCollaborator.changedNotifications(group.unitIDs);
			}
			sendNotifications();
		}
		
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
			
			UserAccount acct = org.findUserById(msg.accountID);
			
			if(acct == null)
			{
				sendResponse(false, "No such user account exists.");
				return;
			}
			
			if(acct.canCreateAccounts && msg.list != null && msg.list.length > 0)
			{
				sendResponse(false, "You may not restrict administrative users to certain units.");
				return;
			}
			
			try {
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

			messageBoard.immediateReconnectRequested(null);
		}

		@Override
		public void libraryDescription(MsgLibraryDescription msg)
		{
			SolarNetServer.ioThreadPool.execute(() ->
			{
				if(msg.query)
				{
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

					describeLibrarySignPanelToClient(null, null);
				}
				else
				{ // SET REQUEST!!

					boolean hasAccess = account.canCreateAccounts;

					if(hasAccess)
					{
						account.library.setDisplayParameters(msg.width, msg.height, msg.fontFamily);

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
			SolarNetServer.ioThreadPool.execute(() ->
			{
				if(msg.request)
			{
				try
				{
					DisplayFont font = SolarNetServer.fontArchive.getFont(msg.md5);
					if(font != null)
					{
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
			if(!account.canCreateAccounts)
			{
				sendNoPermissionResponse();
				return;
			}
			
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
			SolarNetServer.ioThreadPool.execute(() ->
			{
				Asset asset = SolarNetServer.units.get(msg.unitID);
				if (asset instanceof MessageBoard)
				{
					MessageBoard mb = (MessageBoard) asset;

					try
					{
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
			if(msg.query)
			{
				Log.info("CLIENT_CONNECTION", "Got a query for the unit position for "+msg.unitID);
				UnitPosition[] history = organization.getAsset(msg.unitID).getPositionHistory(256);
				
				String[] positions = new String[history.length];
				
				// report each position with its initial time as the lock time
				
				for(int i=0; i<history.length; i++)
				{
					history[i].position.lockTime = history[i].initialTime;
					positions[i] = history[i].position.toInfoVariableFormat();
				}
				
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
	}
	
}
