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
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.util.ArrowBoardPatterns;
import com.seltanex.util.GpsPosition;

import org.bson.types.ObjectId;

/**
 * An object which manages communication between the server and one
 * client.
 */
public class ClientConnection extends RemoteConnection {

	/** Our protocol layer for interpreting libraria protocol packets */
	protected SolarNetLibrarian solarnetLibrarianProtocol; // for communication with Solarnet clients.
	
	
	/** The organization we belong to */
	Organization organization;
	
	/** The account we used to log in*/
	UserAccount account;
	
	/** Whether or not we would like to receive notifications on what's being displayed */
	private volatile boolean wantsDisplayNotifications = false;
	
	public volatile boolean debug = false;
	
	
	public class SolarNetLibrarian extends LibrarianPacketHandler {

		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p) {
			try {
				if (account.canCreateMessages) {
					Sequence message = p.getItem();
					Log.info("CLIENT_CONNECTION", "itemInsertionPacket for message %s in %s's library.", message.getTitle(), organization.name);

					// Messages go to the account's own library when the session's organization is
					// the account's own, and otherwise to that organization's shared library. The
					// same choice is made in the item list, item request and item deletion
					// handlers.
					SolarNetLibrary library = organization == account.organization ? account.library : organization.library;
					library.putMessage(message);
					client.solarnetLibrarianProtocol.acknowledgeInsertion("", message.getTitle());
					SolarNetLog.log(organization, account, messageBoard, "library", "Saved the message \"%s\"", message.getTitle());

					SolarNetServer.solarnetCollaborator.modifiedMessage(organization, message);
				} else {
					client.solarnetLibrarianProtocol.sendError(200, TR.get("You do not have permission to create messages."));
					SolarNetLog.log(organization, account, messageBoard, "library", "Attempted to create a new message without permission.");
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}
		
		public void notifyOfNewMessage(SolarNetLibrary library, Sequence item) {
			try {
				// Reference-library changes are reported only under the "Reference" name. Any
				// other library is reported both as a plain item and under "Working", so clients
				// using either protocol form stay current.
				if (library == SolarNetServer.referenceLibrary) {
					client.solarnetLibrarianProtocol.sendLibraryItem("Reference", item);
				} else {
					client.solarnetLibrarianProtocol.sendItem(item);
					client.solarnetLibrarianProtocol.sendLibraryItem("Working", item);
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}
		
		public void notifyOfMessageDeletion(SolarNetLibrary library, String messageName) {
			try {			
				// Only deletions in the account or organization library or the reference library
				// reach the client; deletions in other libraries are ignored.
				if (library == account.library || library == organization.library) {
					client.solarnetLibrarianProtocol.deleteItem(messageName);
					client.solarnetLibrarianProtocol.deleteLibraryItem("Working", messageName);
				} else if (library == SolarNetServer.referenceLibrary) {
					client.solarnetLibrarianProtocol.deleteLibraryItem("Reference", messageName);
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}
		
		@Override
		public void itemListRequestPacket(LibrarianItemListRequestPacket p) {
			try {
				SolarNetLibrary library = organization == account.organization ? account.library : organization.library;
				// Registering as a listener means later changes to this library reach the client
				// through the notifyOf callbacks.
				library.addListener(solarnetLibrarianProtocol);

				client.solarnetLibrarianProtocol.sendItemList(library.getMessageList());
			} catch (Exception ex) {
				warn(ex);
			}
		}

		@Override
		public void itemRequestPacket(LibrarianItemRequestPacket p) {
			try {
				
				SolarNetLibrary library = organization == account.organization ? account.library : organization.library;
				client.solarnetLibrarianProtocol.sendItem(library.findMessage(p.getItemName()));
			} catch (Exception ex) {
				warn(ex);
			}
		}
		 
		@Override
		public void itemDeletionPacket(LibrarianItemDeletionPacket p) {
			try {
				if (account.canCreateMessages) {
					String item_name = p.getItemName();
					SolarNetLibrary library = organization == account.organization ? account.library : organization.library;
					Sequence msg = library.removeMessage(item_name);
					client.solarnetLibrarianProtocol.acknowledgeDeletion("", item_name);

					SolarNetServer.solarnetCollaborator.modifiedMessage(library, msg);

					Log.info("CLIENT_CONNECTION", "Deleted message \"%s\" in %s's library.", item_name, organization.name);
					SolarNetLog.log(organization, account, messageBoard, "library", "Deleted the message \"%s\"", p.getItemName());
				} else {
					client.solarnetLibrarianProtocol.sendError(200, TR.get("You do not have permission to delete messages."));
					SolarNetLog.log(organization, account, messageBoard, "library", "Attempted to delete message %s without permission.", p.getItemName());
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}

    	@Override
		public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) {
			try {
				String library = p.getLibraryName();

				// Only "Reference", "Working" and the empty name are recognized; any other name
				// gets no reply. The empty name is treated as the working library, which is always
				// account.library here.
				if ("Reference".equals(library)) { 
					SolarNetServer.referenceLibrary.addListener(solarnetLibrarianProtocol);
					client.solarnetLibrarianProtocol.sendLibraryItemList(library, SolarNetServer.referenceLibrary.getMessageList());
				} else if ("Working".equals(library) || "".equals(library)) { 
					account.library.addListener(solarnetLibrarianProtocol);
					client.solarnetLibrarianProtocol.sendLibraryItemList(library, account.library.getMessageList());
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}
		

		@Override
		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {
			try {
				String libraryName = p.getLibraryName();
				String itemName = p.getItemName();

				if (debug) {
					Log.info("CLIENT_CONNECTION", "libraryItemRequestPacket for %s.%s", libraryName, itemName);
				}

				if ("Reference".equals(libraryName)) { 
					client.solarnetLibrarianProtocol.sendLibraryItem(libraryName, SolarNetServer.referenceLibrary.findMessage(itemName));
				} else if ("Working".equals(libraryName) || "".equals(libraryName)) { // all operations on a working library get forwarded to our local library.
					client.solarnetLibrarianProtocol.sendLibraryItem(libraryName, account.library.findMessage(itemName));
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}
		

		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
			try {
				if (account.canCreateMessages) {
					String libraryName = p.getLibraryName();

					if ("Reference".equals(libraryName)) { // Reference.
						// The reference library is changed only by the organization named
						// "SolarTech". Any other organization is dropped silently, with no error
						// and no acknowledgement.
						if ("SolarTech".equals(organization.name)) { // only the owning organization may add to the reference library.
							Sequence item = p.getItem();

							SolarNetServer.referenceLibrary.putMessage(item);

							Log.info("CLIENT_CONNECTION", "libraryItemInsertionPacket for message %s in library \"%s\".", item.getTitle(), libraryName);
							SolarNetLog.log(organization, account, messageBoard, "library", "Saved the message \"%s\" in the library \"%s\"", item.getTitle(), libraryName);									
						}
					} else if ("Working".equals(libraryName) || "".equals(libraryName)) { // all operations on a working library get forwarded to our local library.
						Sequence message = p.getItem();
						account.library.putMessage(message);
						// Acknowledged under both the empty name and "Working", because clients
						// may address the working library either way.
						client.solarnetLibrarianProtocol.acknowledgeInsertion("", message.getTitle());
						client.solarnetLibrarianProtocol.acknowledgeInsertion("Working", message.getTitle());
						SolarNetLog.log(organization, account, messageBoard, "library", "Saved the message \"%s\"", message.getTitle());

						SolarNetServer.solarnetCollaborator.modifiedMessage(organization, message);
					}
				} else {
					client.solarnetLibrarianProtocol.sendError(200, TR.get("You do not have permission to create messages."));
					SolarNetLog.log(organization, account, messageBoard, "library", "Attempted to create a new message in library \"%s\" without permission.", p.getLibraryName());
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}
	
		@Override
		public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p) {
			try {
				if (account.canCreateMessages) {
					String libraryName = p.getLibraryName();

					if ("Reference".equals(libraryName)) { // Reference.
						if ("SolarTech".equals(organization.name)) { // only the owning organization may remove from the reference library.
							String itemName = p.getItemName();

							// The reference deletion is acknowledged only under the library name
							// that was requested, and no collaborator notification is sent.
							SolarNetServer.referenceLibrary.removeMessage(itemName);
							client.solarnetLibrarianProtocol.acknowledgeDeletion(libraryName, itemName);

							Log.info("CLIENT_CONNECTION", "libraryItemDeletionPacket for message %s in library \"%s\".", itemName, libraryName);
							SolarNetLog.log(organization, account, messageBoard, "library", "Deleted the message \"%s\" in the library \"%s\"", itemName, libraryName);									
						}
					} else if ("Working".equals(libraryName) || "".equals(libraryName)) { // all operations on a working library get forwarded to our local library.
						String item_name = p.getItemName();
						Sequence msg = account.library.removeMessage(item_name);
						client.solarnetLibrarianProtocol.acknowledgeDeletion("", item_name);
						client.solarnetLibrarianProtocol.acknowledgeDeletion("Working", item_name);

						SolarNetServer.solarnetCollaborator.modifiedMessage(account.library, msg);

						Log.info("CLIENT_CONNECTION", "Deleted message \"%s\" in %s's library.", item_name, organization.name);
						SolarNetLog.log(organization, account, messageBoard, "library", "Deleted the message \"%s\"", p.getItemName());
					}
				} else {
					client.solarnetLibrarianProtocol.sendError(200, TR.get("You do not have permission to delete messages."));
					SolarNetLog.log(organization, account, messageBoard, "library", "Attempted to delete a the message %s in library \"%s\" without permission.", p.getItemName(), p.getLibraryName());
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}
	
		@Override
		public void libraryCreationPacket(LibrarianLibraryCreationPacket p) {
			try {
				// Library creation and deletion are only logged; the set of libraries stays fixed
				// at those listed in libraryListRequestPacket.
				SolarNetLog.log(organization, account, messageBoard, "library", "Created the library \"%s\"", p.getLibraryName());
			} catch (Exception ex) {
				warn(ex);
			}
		}
		
		public void notifyOfLibraryCreation(String libraryName) {
			try {
				client.solarnetLibrarianProtocol.createLibrary(libraryName);
			} catch (Exception ex) {
				warn(ex);
			}
		}
	
		@Override
		public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p) {
			try {
				SolarNetLog.log(organization, account, messageBoard, "library", "Deleted the library \"%s\"", p.getLibraryName());
			} catch (Exception ex) {
				warn(ex);
			}
		}

		public void notifyOfLibraryDeletion(String libraryName) {
			try {
				client.solarnetLibrarianProtocol.deleteLibrary(libraryName);
			} catch (Exception ex) {
				warn(ex);
			}
		}

		@Override
		public void libraryListRequestPacket(LibrarianLibraryListRequestPacket p) {
			try {
				// The library list is fixed and does not depend on the account or organization.
				String[] list = {"Reference", "Working"};
				client.solarnetLibrarianProtocol.sendLibraryList(list);
			} catch (Exception ex) {
				warn(ex);
			}
		}
		
		public void notifyOfLibraryChange(ObjectId id) {
			// Any library change re-describes the sign panel to the client; the id is not used.
			describeLibrarySignPanelToClient(null,null);
		}
	}
	
	private final class MyArrowBoardHandler extends ArrowBoardPacketHandler {
		@Override
		public void pattern( MsgPattern msg ) {
			// Arrow-board requests run on the shared I/O pool, so the packet reader thread never
			// blocks on board I/O; any failure is logged and no reply is sent.
			SolarNetServer.ioThreadPool.execute(()->{
				try {
					// A query reuses the incoming message as the reply: query is cleared and the
					// current pattern filled in before it is sent back.
					if( msg.query ) {
						msg.query = false;
						msg.pattern = arrowBoard.getPattern();
						client.arrowboardProtocol.send(msg);
					} else {
						Log.info("CLIENT_CONNECTION", "Got pattern message "+msg+" for "+unit.getName());
						// Without schedule permission a pattern change is dropped silently, with
						// no error sent to the client.
						if( account.canScheduleMessages) {
							// TODO we need more sophisticated access control rather than just limiting to schedule access.
							SolarNetLog.log(organization, account, unit, "message", "Changed arrow pattern from %s to %s.", ArrowBoardPatterns.PATTERN_NAMES[arrowBoard.getPattern()], ArrowBoardPatterns.PATTERN_NAMES[msg.pattern]);
							// A non-null return is an error text from the board; it is returned to
							// the client with the requested pattern. A successful change sends no
							// reply.
							String error = arrowBoard.setPattern(msg.pattern);
							if( error != null ) {
								MsgArrowBoardError r = new MsgArrowBoardError();
								r.pattern = msg.pattern;
								r.error = error;
								client.arrowboardProtocol.send(r);
							}
						}
					}
				} catch (Exception ex) {
					Log.error("CLIENT_CONNECTION", ex);
				}
			});
		}
		
		@Override
		public void intensityControl( MsgIntensityControl msg) {
			SolarNetServer.ioThreadPool.execute(()->{
				try {
					if( msg.query ) {
						msg.query = false;
						msg.intensity = arrowBoard.getIntensity();
						client.arrowboardProtocol.send(msg);
					} else {
						// Intensity changes need configure permission and, unlike pattern changes,
						// send no error or acknowledgement either way.
						if( account.canConfigureUnit) {
							arrowBoard.setIntensity(msg.intensity);
						}
					}
				} catch (Exception ex) {
					Log.error("CLIENT_CONNECTION", ex);
				}
			});
		}
	}
	

	/**
	 * Command the server to change which unit it's talking to.
	 */
	void setCurrentUnit( Asset newUnit, boolean sendResponse ) {
		// Detach from the previous unit first so its events stop reaching this connection.
		Asset oldUnit = unit;
		if( oldUnit != null ) {
			oldUnit.removeListener(this);
		}
		
		// Clear the typed views so that a unit of a different kind leaves no stale board behind.
		// solarCommSensor is not cleared, so it keeps its previous value when the new unit is not
		// a sensor.
		messageBoard = null;
		arrowBoard = null;
		
		unit = newUnit;

		if( newUnit instanceof MessageBoard) messageBoard = ((MessageBoard)newUnit);
		if( newUnit instanceof ArrowBoard) arrowBoard = ((ArrowBoard)newUnit);
		if( newUnit instanceof SolarCommSensor) solarCommSensor = (SolarCommSensor) newUnit;

		passthroughConnection = false;

		// newUnit must not be null here, since it is dereferenced with no check.
		newUnit.addListener(this);
		
		try {
			if (sendResponse)
			{
				// The success response is sent before the unit-connected message, so the client
				// sees its request accepted before any unit data arrives.
				sendResponse(true, ""); // send out an empty success response.
			}

			MsgUnitConnected conn = unit.getConnectedMessage();
			sendSolarnetControlMessage( conn );
			
			if( unit.isActive() ) {
				if( unit.isConnected() ) {
					if(unit.readyToAnswerQueries()) {
						// The initial state (position, capabilities, energy data, runtime, status
						// and current sequence) is pushed asynchronously, so a slow unit does not
						// block this call.
						SolarNetServer.ioThreadPool.execute(()->{
							// tee up async initial query.
							try {
								GpsPosition pos = unit.getPosition();
								if( pos != null ) {
									sendConfig("Location", pos.toInfoVariableFormat());
								}
								
								if( messageBoard != null ) {
									SignPanelDescription d = messageBoard.getSignPanelDescription(0);
									// A boardWidth of -1 means the panel size is not yet known, so
									// capabilities are sent only once it is.
									if( d.boardWidth != -1 ) {
										client.displayDriverProtocol[0].sendCapabilities(d.boardWidth, d.boardHeight, d.frameDelay, d.bitsPerPixel, d.bitsPerColor);
									}

									InfoEmsCurrentDataPacket data = messageBoard.getEnergyData(false);
									if( data != null)  {
										client.infoProtocol.send(data);
									}
									sendConfig("Projected Runtime", Double.toString(unit.getProjectedRuntime(false)));
									client.displayDriverProtocol[0].sendSignStatus(messageBoard.getOperationalStatus(0));
									Sequence currentlyPlaying = messageBoard.getCurrentlyPlaying(0, false);
									if( currentlyPlaying != null ) {
										client.displayDriverProtocol[0].sendSequence(currentlyPlaying);
									}
								}
							} catch( Exception ex ) {
								Log.error("CLIENT_CONNECTION", ex);
							}
						});
					}
					// Check if the connection is actually still good.
					unit.verifyConnection();
				} else {
					GpsPosition pos = unit.getPosition();
					if( pos != null ) {
						sendConfig("Location", pos.toInfoVariableFormat());
					}
					unit.verifyStatus();
					//notify the board that a reconnect is requested
					try {
						//only do this if the connection is "recent", say less than a week old.
						if(messageBoard != null && System.currentTimeMillis() - unit.getLastSuccessfulConnectionTime() < 1000 * 60 * 60 * 24 * 7)
						{
							messageBoard.immediateReconnectRequested(null);
						}
					} catch (Exception | Error ex) {
						warn(ex);
					}
				}
			}
		} catch( Exception | Error ex ) {
			// something's gone wrong, but no reason why it should be exceptional since it's entirely possible
			// for the net to go down in between any two instructions here.
			Log.error("CLIENT_CONNECTION", "Error during the setting of the current unit.", ex);
		}
	}


	
	@Override
	public void nowPlaying(int boardNumber, Sequence message) {
		try {
			// Display updates are forwarded only when the client asked for them. boardNumber
			// indexes displayDriverProtocol, so it must be within that array's range.
			if( wantsDisplayNotifications ) {
				client.displayDriverProtocol[boardNumber].sendSequence(message);
			}
		} catch( Exception ex ) {
			// shouldn't happen, but can if the network goes down at an inopportune moment.
			warn(ex);
		}
	}

	@Override
	public void operationalStatus(int boardNumber, int status) {
		try {
			if( wantsDisplayNotifications ) {
				client.displayDriverProtocol[boardNumber].sendSignStatus(status);
			}
		} catch (Exception ex) {
			// This assumes messageBoard is set; with no message board, building the log text would
			// throw a NullPointerException from inside the catch.
			Log.warn("CLIENT_CONNECTION", messageBoard.unitName + ": ", ex);
		}
	}
	
	
	@Override
	public void unitConnectionChanged( boolean connected ) {
		// Called when the unit's connection state changes; it resends the unit's current connected
		// message so the client mirrors that state.
		MsgUnitConnected conn = unit.getConnectedMessage();
		sendSolarnetControlMessage( conn );
		
	}
	
}
