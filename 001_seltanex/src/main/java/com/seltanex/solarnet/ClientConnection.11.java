package com.seltanex.solarnet;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.arrowboard.ArrowBoardPacketHandler;
import com.seltanex.protocols.arrowboard.MsgArrowBoardError;
import com.seltanex.protocols.arrowboard.MsgIntensityControl;
import com.seltanex.protocols.arrowboard.MsgPattern;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryCreationPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgLostPower;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ArrowBoardPatterns;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.SignPanelDescription;
import org.bson.types.ObjectId;

public class ClientConnection extends RemoteConnection
{
	@Override
	public void notifyClientOfUnitInfoChanging(Asset unit)
	{
		try
		{
			MsgCreateUnit msg = unit.getCreateMessage();
			
			// Hide the connection address of SolarComm devices from non-superusers.
			if(unit.isSolarCommDevice() && !account.isSuperUser)
			{
				// Only the address sent to this client is replaced; the unit keeps its real
				// address.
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
			client.infoProtocol.sendConfiguration("Location",gpsPosition.toInfoVariableFormat());
		}
		catch (Exception ex)
		{
			warn(ex);
		}
	}

	protected SolarNetLibrarian solarnetLibrarianProtocol;

	public class SolarNetLibrarian extends LibrarianPacketHandler
	{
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
					
					// A user working inside their own organization uses their personal library;
					// otherwise the current organization's shared library is used. The same choice
					// is repeated in every handler below.
					SolarNetLibrary library = organization == account.organization ? account.library : organization.library;

					Sequence msg = library.removeMessage(item_name);

					// The acknowledgement is sent before the collaborator is told, so the client
					// learns of the deletion even if that later step throws.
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

				if ("Reference".equals(libraryName))
				{
					// Asking for a list also subscribes this handler to later changes in that
					// library; asking again calls addListener again.
					SolarNetServer.referenceLibrary.addListener(solarnetLibrarianProtocol);

					client.solarnetLibrarianProtocol.sendLibraryItemList(libraryName, SolarNetServer.referenceLibrary.getMessageList());
				}
				else if ("Working".equals(libraryName) || "".equals(libraryName))
				{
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

				if ("Reference".equals(libraryName))
				{
					client.solarnetLibrarianProtocol.sendLibraryItem(libraryName, SolarNetServer.referenceLibrary.findMessage(itemName));
				}
				else if ("Working".equals(libraryName) || "".equals(libraryName))
				{
					SolarNetLibrary library = organization == account.organization ? account.library : organization.library;
					client.solarnetLibrarianProtocol.sendLibraryItem(libraryName, library.findMessage(itemName));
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
						// Only the organization named "SolarTech" may change the reference
						// library; for any other organization the request is dropped with no error
						// and no acknowledgement.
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
						SolarNetLibrary library = organization == account.organization ? account.library : organization.library;
						Sequence message = p.getItem(); 
						library.putMessage(message);

						// Insertion is acknowledged under both "" and "Working" because clients
						// may have asked under either name for the same library.
						client.solarnetLibrarianProtocol.acknowledgeInsertion("", message.getTitle());
						client.solarnetLibrarianProtocol.acknowledgeInsertion("Working", message.getTitle());
						SolarNetLog.log(organization, account, messageBoard, "library", "Saved the message \"%s\"", message.getTitle());
						// The collaborator is given the organization here, whereas the deletion
						// handlers pass the library.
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
						Sequence msg = library.removeMessage(item_name);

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
	
		/**
		 * The id is not used; any change to a library causes the sign panel description to be sent
		 * again.
		 */
		public void notifyOfLibraryChange(ObjectId id)
		{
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

	Organization organization;
	UserAccount account;

	private final class MyArrowBoardHandler extends ArrowBoardPacketHandler
	{
		@Override
		public void pattern(MsgPattern msg)
		{
			SolarNetServer.ioThreadPool.execute(() -> {try
			{
				// A query reuses the incoming message as the reply: query is cleared and the
				// current pattern filled in, so the client receives an answer rather than a
				// command.
				if (msg.query)
				{
					msg.query = false;
					msg.pattern = arrowBoard.getPattern();
					client.arrowboardProtocol.send(msg);
				}
				else
				{
					Log.info("CLIENT_CONNECTION", "Got pattern message " + msg + " for " + unit.getName());
	
					// Without schedule permission a set request is dropped silently, with no error
					// sent to the client.
					if (account.canScheduleMessages)
					{
						// The old pattern is read before setPattern so the log shows the change;
						// both values index PATTERN_NAMES, so a pattern outside that table throws
						// and the pattern is never set.
						SolarNetLog.log(organization, account, unit, "message", "Changed arrow pattern from %s to %s.", ArrowBoardPatterns.PATTERN_NAMES[arrowBoard.getPattern()], ArrowBoardPatterns.PATTERN_NAMES[msg.pattern]);
						// A non-null result is an error text from the board; it is returned to the
						// client together with the pattern that was requested.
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
					arrowBoard.setIntensity(msg.intensity);
				}
			}
			catch (Exception ex)
			{
				Log.error("CLIENT_CONNECTION", ex);
			}});
		}
	}

	private volatile boolean wantsDisplayNotifications = false;
	public volatile boolean debug = false;
	private ClientCarrierConnection clientCarrierConnection;

	void setCurrentUnit(Asset new_unit, boolean send_success)
	{
		// The listener is removed from the previous unit first, so this connection never receives
		// callbacks from two units at once.
		Asset old_unit = unit;
		
		if(old_unit != null)
		{
			old_unit.removeListener(this);
		}
		
		// Both typed views are cleared before the new unit is examined, so a unit that is not a
		// board leaves them null instead of pointing at the old unit. solarCommSensor is not
		// cleared here and keeps its previous value when the new unit is not a sensor.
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

		// new_unit must not be null; a null unit throws here before any reply is sent.
		new_unit.addListener(this);
		
		try
		{
			if (send_success)
			{
				// The success response is sent before the connected message so the client sees its
				// request accepted before it sees unit state.
				sendResponse(true, "");
			}

			MsgUnitConnected conn = unit.getConnectedMessage();

			sendSolarnetControlMessage(conn);

			if ( unit.isActive() )
			{

				if ( unit.isConnected() )
				{
					// The initial state push runs on the I/O pool so that querying the unit does
					// not hold up the caller.
					if (unit.readyToAnswerQueries())
					{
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
								// A boardWidth of -1 means no panel description is known yet, so
								// capabilities are left unsent.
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

					// Runs for every connected unit, whether or not it was ready to answer
					// queries.
					unit.verifyConnection();
				}
				else
				{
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
			if (wantsDisplayNotifications)
			{
				// whichDisplay indexes the per-display protocol array; an index outside it throws
				// and is only logged as a warning.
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
		// lostPower uses messageBoard, so for a unit that is not a message board this throws, and
		// nothing catches it here.
		lost_power.unitId = messageBoard.unitID;
		lost_power.lostPower = lost;

		sendSolarnetControlMessage(lost_power);
	}

	@Override
	public void operationalStatus(int whichDisplay, int status)
	{
		try
		{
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
		// The connection flag passed in is not used; the unit's current connected message is sent
		// instead.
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
}
