/*
 * Links one unit (an Asset) to a peer server over the secure multiplexed connection held in the
 * inherited client. Peer to unit: setUpSecureProtocol attaches a handler to each protocol channel.
 * Those handlers turn peer requests into calls on the message board, with slower work often moved
 * onto SolarNetServer.ioThreadPool, and send replies back through the matching client protocol.
 * Unit to peer: init registers this object as a listener on the unit, and the RemoteConnection
 * callbacks at the end forward each unit event to the peer. run drives the lifecycle as init, then
 * client.run, then listener removal; dispose also releases the carrier channel. All handlers share
 * the inherited unit, messageBoard, arrowBoard, client and loggingTag fields, which the
 * constructors assign.
 */
package com.seltanex.solarnet;

import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.displaydriver.CapabilitiesQueryPacket;
import com.seltanex.protocols.displaydriver.DisplayIntensityQueryPacket;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.EverythingWorkingPerfectlyPacket;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.PixelFailureReportRequestPacket;
import com.seltanex.protocols.displaydriver.SequenceQueryPacket;
import com.seltanex.protocols.displaydriver.SetTestModePacket;
import com.seltanex.protocols.displaydriver.TestModulePacket;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.events.EventsArgumentPacket;
import com.seltanex.protocols.events.EventsDataRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceDescriptionPacket;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsDisplayDriverDescriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsEventSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsFilterCancellationPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsGraphicsDataPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsInvalidArgumentPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoCompactConfigurationPacket;
import com.seltanex.protocols.info.InfoCompactConfigurationQueryPacket;
import com.seltanex.protocols.info.InfoConfigurationNotificationPacket;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataRequestPacket;
import com.seltanex.protocols.info.InfoEmsDataLogRequestPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontListRequestPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionRequestPacket;
import com.seltanex.protocols.info.InfoFontsDigestRequestPacket;
import com.seltanex.protocols.info.InfoGetFontPacket;
import com.seltanex.protocols.info.InfoGetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoGetTimePacket;
import com.seltanex.protocols.info.InfoHistoricalBatteryVoltageRequestPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoRebootPacket;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.info.InfoSensorLogRequestPacket;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetSecretPacket;
import com.seltanex.protocols.info.InfoSetSolarPanelOrientationPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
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
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerDisplayNotificationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgDebugUnit;
import com.seltanex.protocols.solarnetcontrol.MsgLostPower;
import com.seltanex.protocols.solarnetcontrol.MsgRequestReconnect;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.SignPanelDescription;
import com.seltanex.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves both directions of one peer link. The inner handler classes read the fields that the
 * constructor assigns, so those fields must be set before any packet arrives.
 */
public class PeerConnection extends RemoteConnection {
	public static final String LOG_ID = "PEER";
	/**
	 * -1 means no carrier channel has been assigned. dispose deregisters a channel only after
	 * setCarrierChannel has replaced this value.
	 */
	private int carrierChannelId = -1;
	/**
	 * May be null. dispose checks it, and its remoteServer, before deregistering the channel.
	 */
	private final ServerPoolServer server;

	/**
	 * Passes a null Reconnector to the base class. Unlike the other constructor, this one does not
	 * assign loggingTag.
	 */
	public PeerConnection(ServerPoolServer server, Organization org, Asset unitToConnectTo) {
		super((Reconnector)null);
		this.server=server;
		setUpSecureProtocol (org, unitToConnectTo);

		if (unitToConnectTo == null) {
			throw new IllegalArgumentException("We may not have a peer connection for a null unit.");
		}

		// The generic unit is the listener target in init, run and dispose. The typed fields below
		// serve the board-specific handlers.
		unit = unitToConnectTo;

		// The two instanceof checks are independent, so a unit of both types fills both fields. A
		// field whose type does not match keeps its inherited value.
		if (unitToConnectTo instanceof MessageBoard) {
			messageBoard = (MessageBoard)unitToConnectTo;
		} 
		
		if (unitToConnectTo instanceof ArrowBoard) {
			arrowBoard = (ArrowBoard)unitToConnectTo;
		}
	}


	/**
	 * Hands the supplied SecureProtocol to the base class. The protocol channels are then
	 * registered on it exactly as in the other constructor.
	 */
	public PeerConnection(ServerPoolServer server, Organization org, Asset unitToConnectTo, SecureProtocol p) {
		super(p);
		this.server=server;
		setUpSecureProtocol (org, unitToConnectTo);

		if (unitToConnectTo == null) {
			throw new IllegalArgumentException("We may not have a peer connection for a null unit.");
		}
		
		// warn and several log messages prefix their output with this tag.
		loggingTag = unitToConnectTo.getLoggingID();

		unit = unitToConnectTo;

		if (unitToConnectTo instanceof MessageBoard) {
			messageBoard = (MessageBoard)unitToConnectTo;
		}
		
		if (unitToConnectTo instanceof ArrowBoard) {
			arrowBoard = (ArrowBoard)unitToConnectTo;
		}
	}


	/**
	 * Remembers which carrier channel this peer connection operates in.
	 */
	public void setCarrierChannel(int id) {
		this.carrierChannelId=id;
	}

	/**
	 * Returns the carrier channel number that this connection operates in;
	 * -1 if none was set.
	 */
	public int getCarrierChannel() {
		return carrierChannelId;
	}

	@Override
	public void run() {
		// Runs init before client.run, so the peer receives the unit's connected state before any
		// request is served.
		init (true);

		try {
			client.run ();

			// After client.run returns, the client is disconnected only if it still reports a
			// connection. Any exception is logged through warn, and the finally block still
			// detaches the listener.
			if (client.connected ()) {
				client.disconnect ();
			}
		} catch (Exception ex) {
			warn (ex);
		} finally {
			// init() registered this connection on the unit, whatever its type, so detach from it.
			if (unit != null) {			
				unit.removeListener (this);
			}
		}
	}

	/**
	 * Renames this connection to "<organization>.<unit> peer" and subscribes to unit events. When
	 * sendInitialData is true, it also pushes the current MsgUnitConnected on the solarnet control
	 * channel.
	 */
	public void init (boolean sendInitialData) {
		this.setName (unit.organization.name + "." + unit.getName () + " peer");
		unit.addListener (this);

		if (sendInitialData) {
			try {
				// A failed send is logged under "PEER" and not rethrown, so the listener
				// registration above stays in place.
				MsgUnitConnected conn = unit.getConnectedMessage ();
				client.solarnetControlProtocol.sendMessage (conn);
			} catch (Exception ex) {
				com.seltanex.info.Log.error("PEER", ex);
			}
		}
	}

	public void dispose () {
		// The listener is removed before the client is disposed, so later unit callbacks no longer
		// call into this connection.
		unit.removeListener (this);
		client.dispose ();
		// The channel is released only when all three conditions hold: a server exists, it has a
		// remote server, and a channel number was assigned.
		if (server != null && server.remoteServer != null && carrierChannelId != -1) {
			server.remoteServer.deregisterChannel(getCarrierChannel());
		}
	}

	/**
	 * Registers the handlers for every protocol channel carried by the
	 * secure connection.
	 */
	private void setUpSecureProtocol (Organization org, Asset unitToConnectTo) {
		// Log lines from the client read like "peer<ID>: ", with ID taken from the unit's logging
		// ID.
		client.setLogTag ("peer<" + unitToConnectTo.getLoggingID() + ">: ");

		// Every channel follows the same steps: build the protocol on the client with its channel
		// number (solarnet control 4, control 0, info 1, librarian 2, sources 3, display driver
		// 16, scheduler 32), attach the handler, and install it on the client.
		SolarNetControlProtocol sncp = new SolarNetControlProtocol (client, 4);
		solarnetControlChannel = new MySolarNetControlChannel ();
		sncp.addListener (solarnetControlChannel);
		client.setSolarNetControlProtocol (sncp);

		ControlProtocol cp = new ControlProtocol (client, 0);
		MyControlChannel control = new MyControlChannel ();
		cp.addListener (control);
		client.setControlProtocol (cp);

		EmbededInfoProtocol ip = new EmbededInfoProtocol (client, 1);
		infoDaemon = new MyInfoDaemon ();
		ip.addListener (infoDaemon);
		client.setInfoProtocol (ip);

		EmbededLibrarianProtocol lp = new EmbededLibrarianProtocol (client, 2);
		MyLibrarian librarian = new MyLibrarian ();
		lp.addListener (librarian);
		client.setLibrarianProtocol (lp);

		EmbededSourceProtocol srcp = new EmbededSourceProtocol (client, 3);
		MySourceDaemon sourceDaemon = new MySourceDaemon ();
		srcp.addListener (sourceDaemon);
		client.setSourceProtocol (srcp);

		EmbededDisplayDriverProtocol ddp = new EmbededDisplayDriverProtocol (client, 16);
		// The handler is stored in the inherited displayDriver field. It is built for board 0,
		// which matches the board slot 0 used when it is installed.
		displayDriver = new MyDisplayDriver (0);
		ddp.addListener (displayDriver);
		client.setDisplayDriverProtocol (ddp, 0);

		// The scheduler handler is created first because it goes into the protocol constructor
		// rather than through addListener. It is installed in scheduler slot 0.
		MyScheduler scheduler = new MyScheduler (0);
		EmbededSchedulerProtocol sp = new EmbededSchedulerProtocol (client, 32, scheduler);
		client.setSchedulerProtocol (sp, 0);
	}

	/**
	 * Declares no overrides, so every control-channel packet gets the default ControlPacketHandler
	 * behaviour.
	 */
	class MyControlChannel extends ControlPacketHandler {
	}

	/**
	 * Answers info-channel requests. Many handlers first check messageBoard.isConnected() and
	 * silently drop the request when the unit is offline. Work that reads fonts, files or command
	 * results runs on SolarNetServer.ioThreadPool rather than the calling thread.
	 */
	class MyInfoDaemon extends InfoPacketHandler {

		@Override
		public void configurationPacket (InfoConfigurationPacket p) {
			if (messageBoard.isConnected() == false)  return;

			// Wraps the single id/value pair in a map for the inherited getInfo/putInfo. For
			// example, a non-query with id "X" and value "5" calls putInfo with {X=5}.
			HashMap<String,String> values = new HashMap<String,String> ();
			values.put (p.getID(), p.getValue());

			if (p.isQuery ()) {
				getInfo (values);
			} else {
				putInfo (values);
			}
		}

		@Override
		public void compactConfigurationQueryPacket (InfoCompactConfigurationQueryPacket p) {
			HashMap<String,String> vars = new HashMap<String,String> ();

			// InfoCompactConfigurationPacket.getConfigKeys decodes the compact ids into config
			// keys. Each key is mapped to null so getInfo can fill in its value. Unlike
			// configurationPacket, there is no connectivity check.
			for (String key : InfoCompactConfigurationPacket.getConfigKeys (p.ids)) {
				vars.put (key, null);
			}

			getInfo (vars);
		}

		@Override
		public void compactConfigurationPacket (InfoCompactConfigurationPacket p) {
		}

		@Override
		public void getTimePacket (InfoGetTimePacket p) {
			if (messageBoard.isConnected() == false)  return;

			try {
				// Unit time is in milliseconds and is sent in whole seconds, because integer
				// division truncates: 1,500 ms becomes 1. The time zone ID is sent with it.
				client.infoProtocol.setTime (messageBoard.getUnitTime() / 1000l, messageBoard.getTimeZone().getID());
			} catch (Exception ex) {
				warn (ex);
			}
		}

		@Override
		public void setTimePacket (InfoSetTimePacket p) {
			if (messageBoard.isConnected() == false)  return;

			// A time set by the peer is only logged; the unit's clock is left unchanged.
			Log.info ("PEER", "%s: slave attempted to set the time. This should never happen.", loggingTag);
		}

		@Override
		public void getPhotocellLimitsPacket (InfoGetPhotocellLimitsPacket p) {
			// Photocell limits, solar panel orientation and the font list are passed straight to
			// the message board. There is no connectivity check and no reply is sent from here.
			messageBoard.requestPhotocellLimits ();
		}

		@Override
		public void setPhotocellLimitsPacket (InfoSetPhotocellLimitsPacket p) {
			messageBoard.setLegacyPhotocellLimits(p.getMin(), p.getMax());
		}

		@Override
		public void setSolarPanelOrientationPacket (InfoSetSolarPanelOrientationPacket p) {
			messageBoard.setSolarPanelOrientation(p);
		}

		@Override
		public void fontListRequestPacket (InfoFontListRequestPacket p) {
			messageBoard.requestFontList ();
		}


		@Override
		public void setSecretPacket (InfoSetSecretPacket p) {
			try {
				// The secret bytes are decoded as UTF-8, the same charset that
				// communicationsPassphrase uses to encode them.
				messageBoard.setCommunicationsPassphrase (new String (p.getSecret(), "UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				warn (ex);
			}
		}

		@Override
		public void fontsDigestRequestPacket (InfoFontsDigestRequestPacket p) {
			if (messageBoard.isConnected() == false)  return;
			messageBoard.requestFontsDigest ();
		}

		@Override
		public void fontsDescriptionRequestPacket (InfoFontsDescriptionRequestPacket p) {
			SolarNetServer.ioThreadPool.execute (() -> {					
				// The request flag selects which font set the description covers. The description
				// is built on the pool and sent on the info channel.
				InfoFontsDescriptionPacket description = new InfoFontsDescriptionPacket (messageBoard.getFontsDescription (p.requestIsForNtcipFonts()));
				try {
					client.infoProtocol.send (description);
				} catch (Exception ex) {
					warn (ex);
				}
			});
		}


			
		@Override
		public void getFontPacket (InfoGetFontPacket p) {
			SolarNetServer.ioThreadPool.execute (() -> {
				// When no font matches the name, nothing is sent and the peer gets no reply.
				DisplayFont font = messageBoard.getFont (p.fontName);

				if (font != null) {
					try {
						// The font is serialized into a buffer whose starting capacity is 4,096
						// bytes and which grows as needed. The byte count and the bytes are sent
						// together with the font name.
						ByteArrayOutputStream out = new ByteArrayOutputStream (4096);
						font.write (out);
						client.infoProtocol.sendFont (p.fontName, out.size(), out.toByteArray());
					} catch (Exception ex) {
						warn (ex);
					}
				}
			});
		}

		@Override
		public void rebootPacket (InfoRebootPacket p) {
			if (messageBoard.isConnected() == false)  return;

			try {
				messageBoard.rebootUnit ();
			} catch (Exception ex) {
				warn (ex);
			}
		}

		@Override
		public void configurationNotificationPacket (InfoConfigurationNotificationPacket p) {
			p.wantsNotification ();
		}

		@Override
		public void fileManagementPacket (InfoFileManagementPacket p) {
			if (messageBoard.isConnected() == false)  return;

			// File management and commands share one pattern: run on the pool, then send the
			// unit's reply only if it is non-null.
			SolarNetServer.ioThreadPool.execute (() -> {
				try {
					InfoFileManagementPacket r = messageBoard.fileManagement (p);
					if (r != null) {
						client.infoProtocol.send (r);
					}
				} catch (Exception ex) {
					warn (ex);
				}
			});
		}

		@Override
		public void commandPacket (InfoCommandPacket p) {
			if (messageBoard.isConnected() == false)  return;

			SolarNetServer.ioThreadPool.execute (() -> {
				try {
					InfoCommandPacket result = messageBoard.command (p);
					if (result != null) {
						client.infoProtocol.send (result);
					}
				} catch (Exception ex) {
					warn (ex);
				}
			});
		}

		@Override
		public void emsDataLogRequestPacket (InfoEmsDataLogRequestPacket p) {
			if (messageBoard.isConnected() == false)  return;

			// Every requested series flag, the limit and the coalesce count pass through
			// unchanged.
			messageBoard.requestEnergyReport (p.batteryVolts, p.batteryWatts, p.solarVolts, p.solarWatts, p.limit, p.coalesceCount);
		}


		@Override
		public void emsCurrentDataRequestPacket (InfoEmsCurrentDataRequestPacket p) {
			// Uses unit rather than messageBoard, so this request reaches any asset type.
			unit.requestEnergyData ();
		}

		@Override
		public void debugLogPacket (InfoDebugLogPacket p) {
			if (messageBoard.isConnected() == false)  return;

			try {
				// Forwards the peer's packet to the unit. Debug log packets travelling the other
				// way go through debugLogs below.
				messageBoard.sendInformationDaemonPacket (p);
			} catch (Exception ex) {
				warn (ex);
			}
		}

		@Override
		public void radarBinaryPacket (InfoRadarBinaryPacket p) {
			if (messageBoard.isConnected() == false)  return;

			try {
				// The deleteAfterDownload flag from the peer is passed unchanged to the unit.
				messageBoard.requestRadarBinaryData (p.deleteAfterDownload);
			} catch (Exception ex) {
				warn (ex);
			}
		}

		@Override
        public void sensorLogRequestPacket (InfoSensorLogRequestPacket p) {

            try {
                // Logs are requested by the packet's date, without a connectivity check. Failures
                // are only logged.
                messageBoard.requestSensorLogs(p.requestDate);
            } catch(Exception ex) {
                warn(ex);
            }
        }
		
		@Override
        public void historicalBatteryVoltageRequestPacket (InfoHistoricalBatteryVoltageRequestPacket p) {
		
			try {
				// The history is joined with commas; for example, two readings become two
				// comma-separated entries. It is sent as the "Battery History" configuration
				// value. Failures are logged without loggingTag.
				double[] history = unit.getBatteryHistory();
				sendConfig("Battery History", Utilities.join(",", history));
			} catch (Exception ex) {
				Log.warn(LOG_ID, ex);
			}
		}
	}

	/**
	 * Every handler starts with abortIfNotConnected, so an offline unit answers each library
	 * request with error 2.
	 */
	class MyLibrarian extends LibrarianPacketHandler {
		/**
		 * Returns true after telling the peer that the unit is offline (error code 2). Callers
		 * then return immediately. If the error cannot be sent, that failure is logged and the
		 * method still returns true.
		 */
		private boolean abortIfNotConnected () {
			if (messageBoard.isConnected () == false) {
				try {
					client.librarianProtocol.sendError (2, "Not connected to the unit.");
				} catch (Exception ex) {
					warn (ex);
				}
				return true;
			}

			return false;
		}

		@Override
		public void itemInsertionPacket (LibrarianItemInsertionPacket p) {
			if (abortIfNotConnected ()) return;

			SolarNetServer.ioThreadPool.execute (() -> {
				try {
					// Plain items use the empty library name, the same one used by
					// itemRequestPacket and itemDeletionPacket. The insertion is acknowledged by
					// title only after putMessage succeeds.
					messageBoard.putMessage ("", p.getItem ());
					client.librarianProtocol.acknowledgeInsertion ("", p.getItem().getTitle());
				} catch (Exception ex) {
					warn (ex);
					try {
						// Any failure in the insert or the acknowledgement reports error 203 with
						// the exception text. A failure to send that error is logged separately.
						client.librarianProtocol.sendError (203, ex.toString ());
					} catch (Exception ex2) {
						Log.warn (LOG_ID, ex2);
					}
				}
			});
		}

		@Override
		public void libraryItemInsertionPacket (LibrarianLibraryItemInsertionPacket p) {
			if (abortIfNotConnected ()) return;

			SolarNetServer.ioThreadPool.execute (() -> {
				try {
					// Unlike itemInsertionPacket, success sends no acknowledgement; only a failure
					// (error 203) reaches the peer.
					messageBoard.putMessage (p.getLibraryName(), p.getItem ());
				} catch (Exception ex) {
					warn (ex);
					try {
						client.librarianProtocol.sendError (203, ex.toString ());
					} catch (Exception ex2) {
						Log.warn (LOG_ID, ex2);
					}
				}
			});
		}
		
		@Override
		public void itemRequestPacket (LibrarianItemRequestPacket p) {
			if (abortIfNotConnected ()) return;

			SolarNetServer.ioThreadPool.execute (() -> {
				try {
					// Sends whatever the board returns for the title in the empty library. A
					// lookup failure is logged and nothing is sent.
					client.librarianProtocol.sendItem (messageBoard.getMessage ("", p.getItemName()));
				} catch (Exception ex) {
					warn (ex);
				}
			});

		}

		@Override
		public void libraryItemRequestPacket (LibrarianLibraryItemRequestPacket p) {
			if (abortIfNotConnected ()) return;

			SolarNetServer.ioThreadPool.execute (() -> {
				try {
					client.librarianProtocol.sendLibraryItem (p.getLibraryName(), messageBoard.getMessage (p.getLibraryName(), p.getItemName()));
				} catch (Exception ex) {
					warn (ex);
				}
			});
		}

		@Override
		public void itemListRequestPacket (LibrarianItemListRequestPacket p) {
			if (abortIfNotConnected ()) return;

			try {
				// A plain item list is requested for the library named "Working". No reply is sent
				// from here.
				messageBoard.requestLibraryList ("Working");
			} catch (Exception ex) {
				warn (ex);
			}
		}

		@Override
		public void libraryItemListRequestPacket (LibrarianLibraryItemListRequestPacket p) {
			if (abortIfNotConnected ()) return;

			try {
				String libraryName = p.getLibraryName();
				messageBoard.requestLibraryList (libraryName);
			} catch (Exception ex) {
				warn (ex);
			}
		}

		@Override
		public void itemDeletionPacket (LibrarianItemDeletionPacket p) {
			if (abortIfNotConnected ()) return;

			String item = p.getItemName();

			try {
				// The unit deletes first. The peer is told the item is gone only if that deletion
				// did not throw.
				messageBoard.deleteMessage ("", item);
				client.librarianProtocol.deleteItem (item);
			} catch (Exception ex) {
				warn (ex);
			}
		}

		@Override
		public void libraryItemDeletionPacket (LibrarianLibraryItemDeletionPacket p) {
			if (abortIfNotConnected ()) return;

			String item = p.getItemName();
			String library = p.getLibraryName ();

			try {
				// Uses the same order as itemDeletionPacket: delete on the unit, then notify the
				// peer with both library and item name.
				messageBoard.deleteMessage (library, item);
				client.librarianProtocol.deleteLibraryItem (library, item);
			} catch (Exception ex) {
				warn (ex);
			}
		}

		@Override
		public void libraryCreationPacket (LibrarianLibraryCreationPacket p) {
			// Beyond the connectivity check, library creation and deletion requests cause no
			// action.
			if (abortIfNotConnected ()) return;
		}

		@Override
		public void libraryDeletionPacket (LibrarianLibraryDeletionPacket p) {
			if (abortIfNotConnected ()) return;
		}

		@Override
		public void libraryListRequestPacket (LibrarianLibraryListRequestPacket p) {
			if (abortIfNotConnected ()) return;

			SolarNetServer.ioThreadPool.execute (() -> {
				// When the board returns no list, the peer gets no reply.
				if (messageBoard != null) {
					String[] list = messageBoard.getListOfLibraries ();
					try {
						if (list != null)
							client.librarianProtocol.sendLibraryList (list);
					} catch (Exception ex) {
						warn (ex);
					}
				}
			});
		}
	}

	/**
	 * Serves one display board. boardIndex selects both the board on the unit and the slot in
	 * client.displayDriverProtocol. Test-mode and pixel-failure packets always use board 0.
	 */
	class MyDisplayDriver extends PacketHandler {
		private final int boardIndex;

		public MyDisplayDriver (int which) {
			this.boardIndex = which;
		}

		@Override
		public void sequenceQueryPacket (SequenceQueryPacket packet) {
			if (messageBoard.isConnected() == false)  return;

			SolarNetServer.ioThreadPool.execute (() -> {
				try {
					// The true flag is passed through to getCurrentlyPlaying. A null result means
					// nothing is sent.
					Sequence currentlyPlaying = messageBoard.getCurrentlyPlaying (boardIndex, true);
					if (currentlyPlaying != null) {
						client.displayDriverProtocol[boardIndex].sendSequence (currentlyPlaying);
					}
				} catch (Exception ex) {
					warn (ex);
				}
			});
		}

		@Override
		public void capabilitiesQueryPacket (CapabilitiesQueryPacket packet) {
			if (messageBoard.isConnected() == false)  return;

			SolarNetServer.ioThreadPool.execute (() -> {
				SignPanelDescription d = messageBoard.getSignPanelDescription (boardIndex);
				try {
					// Width, height, frame delay, bits per pixel and bits per colour all come from
					// the board's panel description. If the send fails, the unit name, board and
					// description are printed to standard output before warn.
					client.displayDriverProtocol[boardIndex].sendCapabilities (d.boardWidth, d.boardHeight, d.frameDelay, d.bitsPerPixel, d.bitsPerColor);
				} catch (Exception ex) {
					System.out.println ("Error on unit " + messageBoard.unitName + " board " + boardIndex + " and the description is " + d);
					warn (ex);
				}
			});
		}

		@Override
		public void displayIntensityQueryPacket (DisplayIntensityQueryPacket packet) {
		}

		@Override
		public void everythingWorkingPerfectlyPacket (EverythingWorkingPerfectlyPacket packet) {
			if (messageBoard.isConnected() == false)  return;

			try {
				// The status ping is answered with the board's current operational status.
				client.displayDriverProtocol[boardIndex].sendSignStatus (messageBoard.getOperationalStatus (boardIndex));
			} catch (Exception ex) {
				warn (ex);
			}
		}

		@Override
		public void setTestModePacket (SetTestModePacket packet) {
			try {
				// Test packets are relayed to board 0 of the unit without a connectivity check.
				messageBoard.sendDisplayDriverPacket (0, packet);
			} catch (Exception ex) {
				warn (ex);
			}
		}

		@Override
		public void testModulePacket (TestModulePacket packet) {
			try {
				messageBoard.sendDisplayDriverPacket (0, packet);
			} catch (Exception ex) {
				warn (ex);
			}
		}

		@Override
		public void pixelFailureReportRequestPacket (PixelFailureReportRequestPacket packet) {
			if (messageBoard.isConnected() == false)  return;

			SolarNetServer.ioThreadPool.execute (() -> {
				PixelFailureReportPacket report = messageBoard.getPixelFailureReport (true);
				if (report != null) {
					try {
						client.displayDriverProtocol[0].send (report);
					} catch (Exception ex) {
						warn (ex);
					}
				}
			});
		}
	}

	/**
	 * Lets the peer query state and set default or override sequences for one board. Schedule
	 * definitions and cancellations from the peer are only logged.
	 */
	class MyScheduler extends SchedulerPacketHandler {
		private final int boardIndex;

		public MyScheduler (int i) {
			boardIndex = i;
		}

		@Override
		public void displayNotificationRequest (SchedulerDisplayNotificationRequestPacket p) {
			if (messageBoard.isConnected() == false)  return;

			SolarNetServer.ioThreadPool.execute (() -> {
				try {
					// Gives the same answer as MyDisplayDriver.sequenceQueryPacket, but sends it
					// on the display driver slot for this scheduler's board.
					Sequence currentlyPlaying = messageBoard.getCurrentlyPlaying (boardIndex, true);
					if (currentlyPlaying != null) {
						client.displayDriverProtocol[boardIndex].sendSequence (currentlyPlaying);
					}
				} catch (Exception ex) {
					warn (ex);
				}
			});
		}

		@Override
		public void terminatedSingletonPacket (SchedulerTerminatedSingletonPacket p) {
			Log.info ("PEER", "%s: slave attempted to define a schedule. This should never happen.", loggingTag);
		}

		@Override
		public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p) {
			Log.info ("PEER", "%s: slave attempted to define a schedule. This should never happen.", loggingTag);
		}

		@Override
		public void recurrentPacket(SchedulerRecurrentPacket p) {
			Log.info ("PEER", "%s: slave attempted to define a schedule. This should never happen.", loggingTag);
		}

		@Override
		public void terminatedEventPacket(SchedulerTerminatedEventPacket p) {
			Log.info ("PEER", "%s: slave attempted to define a schedule. This should never happen.", loggingTag);
		}

		@Override
		public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p) {
			Log.info ("PEER", "%s: slave attempted to define a schedule. This should never happen.", loggingTag);
		}

		@Override
		public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p) {
			Log.info ("PEER", "%s: slave attempted to define a schedule. This should never happen.", loggingTag);
		}

		@Override
		public void cancellationPacket(SchedulerCancellationPacket p) {
			Log.info ("PEER", "%s: slave attempted to cancel a schedule. This should never happen.", loggingTag);
		}

		@Override
		public void sequencePacket(SchedulerSequencePacket p) {
			SolarNetServer.ioThreadPool.execute (() -> {
				try {
					String title = p.getSequenceTitle();
					// The title is looked up in the empty library and made the board's default,
					// with false passed as the third argument. There is no connectivity check.
					Sequence message = messageBoard.getMessage ("", title);
					messageBoard.setDefaultMessage (boardIndex, message, false);
				} catch (Exception ex) {
					warn (ex); 
				}
			});
		}

		@Override
		public void overrideSequencePacket(SchedulerOverrideSequencePacket p) {
			SolarNetServer.ioThreadPool.execute (() -> {
				try {
					String title = p.getSequenceTitle();
					// An empty title clears the override by passing null. For example, "" calls
					// setOverrideMessage(board, null), while any other title is first looked up in
					// the empty library.
					if ("".equals (title)) {
						messageBoard.setOverrideMessage (boardIndex, null);
					} else {
						Sequence message = messageBoard.getMessage ("", title);
						messageBoard.setOverrideMessage (boardIndex, message);
					}
				} catch (Exception ex) {
					warn (ex); 
				}
			});
		}

		@Override
		public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p) {
			if (messageBoard.isConnected() == false)  return;

			SolarNetServer.ioThreadPool.execute (() -> {
				try {
					// When the board reports no override, nothing is sent.
					String s = messageBoard.getOverrideMessage (boardIndex, true);
					if (s != null) {
						client.schedulerProtocol[boardIndex].setOverrideSequence (s);
					}
				} catch (Exception ex) {
					warn (ex); 
				}
			});
		}

		@Override
		public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p) {
			if (messageBoard.isConnected() == false)  return;

			SolarNetServer.ioThreadPool.execute (() -> {
				try {
					// A default query is answered with the title of the sequence currently playing
					// on the board.
					client.schedulerProtocol[boardIndex].setDefaultSequence (messageBoard.getCurrentlyPlaying(boardIndex, true).getTitle());
				} catch (Exception ex) {
					warn (ex); 
				}
			});
		}

		@Override
		public void informationRequestPacket(SchedulerInformationRequestPacket p) {
			if (messageBoard.isConnected() == false)  return;

			SolarNetServer.ioThreadPool.execute (() -> {
				try {
					client.schedulerProtocol[boardIndex].sendScheduleList (messageBoard.getScheduleList (boardIndex));
				} catch (Exception ex) {
					warn (ex); 
				}
			});
		}
	}

	/**
	 * Only answers notification requests with the unit's available sources;
	 * all other events packets are ignored.
	 */
	class MySourceDaemon implements EventsPacketHandler {
		@Override public void textSourceInformationPacket(EventsTextSourceInformationPacket p) {}
		@Override public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {}
		@Override public void descriptionPacket(EventsEventDescriptionPacket p) {}
		@Override public void subscriptionPacket(EventsFilterPacket p) {}
		@Override public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {}
		@Override public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {}
		@Override public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {}
		@Override public void eventPacket(EventsEventPacket p) {}
		@Override public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p){}
		@Override public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {}
		@Override public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {}
		@Override public void argumentPacket(EventsArgumentPacket p) {}
		@Override public void dataRequestPacket(EventsDataRequestPacket p) {}
		@Override public void textDataPacket(EventsTextDataPacket p) {}
		@Override public void graphicsDataPacket(EventsGraphicsDataPacket p) {}
		@Override public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket p) {}
		@Override public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {}

		@Override
		public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {
			try {
				// Of the unit's available sources, only event descriptions are sent in reply.
				for (EventsPacket s : messageBoard.getAvailableSources()) {
					if (s instanceof EventsEventDescriptionPacket) {
						client.sourceProtocol.send(s);
					}
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}

		@Override
		public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {
			try {
				for (EventsPacket s : messageBoard.getAvailableSources()) {
					// Only text and graphics source information packets answer a data-source
					// request. A failure partway stops the loop, so only the sources sent so far
					// reach the peer.
					if (s instanceof EventsTextSourceInformationPacket || s instanceof EventsGraphicsSourceInformationPacket) {
						client.sourceProtocol.send(s);
					}
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}

		@Override
		public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {
		}

		@Override
		public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {
		}

		@Override
		public void connectionOpened() {
		}

		@Override
		public void connectionClosed() {
		}
	}

	class MySolarNetControlChannel extends SolarNetControlPacketHandler {
		@Override
		public void debugUnit (MsgDebugUnit msg) {
			// Looks up the unit in the global SolarNetServer.units map by the message's unit ID,
			// which need not be this connection's unit. Unknown IDs are ignored.
			Asset a = SolarNetServer.units.get (msg.unitID);

			if (a != null) {
				a.debug ();
			}
		}

		/**
		 * Handles a connection status query from the peer server: either
		 * verifies the unit's connection or replies with the current status.
		 */
		@Override
		public void connectedToUnit (MsgUnitConnected msg) {
			Log.info ("PEER", "DEBUG: " + unit.getLoggingID() + ": connectedToUnit(" + msg + ")");

			try {
				// Messages that are not queries are ignored. With verifyConnection set, the unit
				// re-checks its link. Otherwise, the unit's current connected message is sent
				// back.
				if (msg.query) {
					if (msg.verifyConnection) {
						if (unit != null) {
							unit.verifyConnection ();
						}
					} else {
						Log.info ("PEER", "DEBUG: " + unit.getLoggingID() + ": requesting connection status.");

						MsgUnitConnected answer = unit.getConnectedMessage ();
						Log.info (LOG_ID, "Peer requested connection status for %s. Replying %s", unit.getLoggingID (), answer);
						client.solarnetControlProtocol.sendMessage (answer);
					}
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}
		
		@Override
		public void reconnect(MsgRequestReconnect msg) {
			// The null argument is passed through unchanged; only a message board reconnects.
			Log.info (LOG_ID, "Peer requested immediate reconnect of %s.%s", unit.organization.name, unit.getName ());
			if (messageBoard != null) {
				messageBoard.immediateReconnectRequested(null);
			}
		}
	}

	// Methods of RemoteConnection.

	/**
	 * We were notified that the unit's connection status has changed. We pass
	 * this information to our peer server.
	 */
	@Override
	public void unitConnectionChanged (boolean connected) {
		// The unit's own message is sent even when its connected flag disagrees with the argument;
		// the mismatch is only logged. The unit's state is what the peer receives.
		if (unit != null) {
			try {
				MsgUnitConnected conn = unit.getConnectedMessage ();
				if (conn.connected != connected) {
					Log.error (LOG_ID, "%s.unitConnectionChanged(%b): message disagrees with how we were called!", loggingTag, connected, conn.connected);
				}
				client.solarnetControlProtocol.sendMessage (conn);
			} catch (Exception ex) {
				warn (ex);
			}
		} else {
			Log.info ("PEER", "%s unit==null!!!!", loggingTag);
		}
	}

	/**
	 * The unit reported that a new message is playing. We pass this information
	 * along to our peer server.
	 */
	@Override
	public void nowPlaying(int boardNumber, Sequence message) {
		try {
			// boardNumber picks the display driver slot. A send failure is logged under the
			// board's unit name.
			client.displayDriverProtocol[boardNumber].sendSequence(message);
		} catch (Exception ex) {
			Log.warn (LOG_ID, messageBoard.unitName, ex);
		}
	}

	/**
	 * The unit reported that it has lost or regained power. We forward this
	 * message to our peer server.
	 */
	@Override
	public void lostPower(long time, double voltage, boolean lostPower) {
		try {
			// The power event is copied into a MsgLostPower, with unitId taken from messageBoard.
			// Catching Error as well means even a linkage or similar error only produces a log
			// line.
			MsgLostPower lostPwr = new MsgLostPower();
			lostPwr.time = time;
			lostPwr.voltage = voltage;
			lostPwr.unitId = messageBoard.unitID;
			lostPwr.lostPower = lostPower;

			client.solarnetControlProtocol.sendMessage(lostPwr);
		} catch (Error | Exception e) {
			Log.warn (LOG_ID, "Error sending LostPower message: ", e);
		}
	}

	// We do not forward this information to the peer.
	@Override
	public void unitInfoChanged() {
	}

	/**
	 * The unit reported that it has changed its default message. We forward
	 * this information to the peer server.
	 */
	@Override
	public void defaultMessage (int which, String title) {
		try {
			// which selects the scheduler slot, matching the board numbering used in
			// setUpSecureProtocol.
			client.schedulerProtocol[which].setDefaultSequence (title);
		} catch (Exception ex) {
			warn (ex);
		}
	}

	/**
	 * The unit reported that it has set a temporary message. We forward this
	 * information to the peer server.
	 */
	@Override
	public void temporaryMessage (int which, String library, String title, int duration) {
		try {
			// Library, title and duration are forwarded exactly as the unit reported them.
			client.schedulerProtocol[which].setTemporaryMessage (library, title, duration);
		} catch (Exception ex) {
			warn (ex);
		}
	}

	/**
	 * The unit reported that it has changed the operational status of the sign.
	 * We pass this information on to our peer server.
	 */
	@Override
	public void operationalStatus (int boardNumber, int status) {
		try {
			// The new status goes out on the display driver slot for boardNumber. A failure is
			// logged with the unit name.
			client.displayDriverProtocol[boardNumber].sendSignStatus (status);
		} catch (Exception ex) {
			Log.warn (LOG_ID, messageBoard.unitName + ": ", ex);
		}
	}
	
	/**
	 * The unit reported that it has picked up a new position.
	 * We pass this information on to our peer server.
	 */
    @Override
    public void position(GpsPosition gpsPosition) {
		try {
			// The position is converted to its info-variable text form and sent as the "Location"
			// configuration value.
			client.infoProtocol.sendConfiguration("Location", gpsPosition.toInfoVariableFormat());
		} catch (Exception ex) {
			warn ( ex);
		}
    }

	/**
	 * Arrow board pattern changes are not forwarded to the peer.
	 */
	@Override
	public void arrowboardPattern (int pattern) {
	}

	/**
	 * The unit reported that it has done a schedule add. We forward this
	 * information to the peer server.
	 */
	@Override
	public void scheduleAdded (int boardNumber, Schedule schedule) {
		try {
			// scheduleAdded sends the schedule, and scheduleRemoved cancels it, each on the
			// scheduler slot for the board.
			client.schedulerProtocol[boardNumber].send (schedule);
		} catch (Exception ex) {
			warn (ex);
		}
	}

	/**
	 * The unit reported that it has done a schedule remove. We forward this
	 * information to the peer server.
	 */
	@Override
	public void scheduleRemoved (int boardNumber, Schedule schedule) {
		try {
			client.schedulerProtocol[boardNumber].cancelSchedule (schedule);
		} catch (Exception ex) {
			warn (ex);
		}
	}

	/**
	 * Sends the unit's debug log packets to the peer unchanged. This is the reverse of
	 * debugLogPacket above.
	 */
	@Override
	public void debugLogs(InfoDebugLogPacket p) {
		try {
			client.infoProtocol.send (p);
		} catch (Exception ex) {
			warn (ex);
		}
	}

	@Override
	public void radarBinary(InfoRadarBinaryPacket p) {
		try {
			// Radar data from the unit is sent to the peer on the info channel as received.
			client.infoProtocol.send (p);
		} catch (Exception ex) {
			warn (ex);
		}
	}

	@Override
	public void communicationsPassphrase (String secret) {
		try {
			// Encoded as UTF-8, which setSecretPacket decodes on the way in.
			client.infoProtocol.setSecret (secret.getBytes ("UTF-8"));
		} catch (Exception ex) {
			warn (ex);
		}
	}

	@Override
	public void sourceDescription (EventsPacket p) {
		try {
			// Source description packets from the unit go out on the sources channel unchanged.
			client.sourceProtocol.send (p);
		} catch (Exception ex) {
			warn (ex);
		}
	}

	/**
	 * We forward the unit's library list to the peer server.
	 */
	@Override
	public void listOfLibraries (ArrayList<String> new_list) {
		try {
			// Per List.toArray, NULL_STRING_ARRAY fixes the element type as String. A larger array
			// is allocated if it cannot hold the list.
			client.librarianProtocol.sendLibraryList (new_list.toArray (NULL_STRING_ARRAY));
		} catch (Exception ex) {
			warn (ex);
		}
	}

	/**
	 * We forward a library item of the unit to the peer server.
	 */
	@Override
	public void message (String libraryName, Sequence message) {
		try {
			// The item is sent with its library name, so the peer can place it.
			client.librarianProtocol.sendLibraryItem (libraryName, message);
		} catch (Exception ex) {
			warn (ex);
		}
	}

	/**
	 * We forward the message deletion data to the peer server.
	 */
	@Override
	public void messageDeleted (String libraryName, String title) {
		try {
			// Sends the deletion the unit reported, identified by library and title.
			client.librarianProtocol.deleteLibraryItem (libraryName, title);
		} catch (Exception ex) {
			warn (ex);
		}
	}

	@Override
	public void pixelFailureReport (PixelFailureReportPacket report) {
		try {
			// Pixel failure reports always go out on display driver slot 0.
			client.displayDriverProtocol[0].send (report);
		} catch (Exception ex) {
			warn (ex);
		}
	}

	@Override
	protected void warn (Throwable ex) {
		// Every handler in this class routes its failures here, so they are logged under LOG_ID
		// with this connection's loggingTag.
		Log.warn (LOG_ID, loggingTag, ex);
	}

	@Override
	public void sensorLogs (InfoSensorLogPacket r) {
		try {
			// One overload forwards a ready-made packet. The other hands raw data points to
			// sendSensorLog for packing. Both also catch Error.
			client.infoProtocol.send (r);
		} catch (Exception | Error ex) {
			warn (ex);
		}
	}

	@Override
	public void sensorLogs (SensorLogDataPoint[] data) {
		try {
			client.infoProtocol.sendSensorLog (data);
		} catch (Exception | Error ex) {
			warn (ex);
		}
	}
}
