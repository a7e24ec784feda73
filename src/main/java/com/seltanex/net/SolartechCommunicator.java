package com.seltanex.net;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.arrowboard.ArrowBoardPacketHandler;
import com.seltanex.protocols.arrowboard.ArrowBoardProtocol;
import com.seltanex.protocols.arrowboard.MsgArrowBoardError;
import com.seltanex.protocols.arrowboard.MsgIntensityControl;
import com.seltanex.protocols.arrowboard.MsgPattern;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.DisplayDriverPacket;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.SequencePacket;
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
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.utils.TimeUtil;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoErrorPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoFontPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoFontsDigestPacket;
import com.seltanex.protocols.info.InfoHistoricalBatteryVoltagePacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianRevisionNumberPacket;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerTemporaryMessagePacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgLostPower;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgSolarTrakUnitData;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUnitFeatures;
import com.seltanex.protocols.solarnetcontrol.MsgUnitIsSmartZoneSensor;
import com.seltanex.protocols.solarnetcontrol.MsgUnitStatus;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.scheduler.Schedule;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.ConnectionLog;
import com.seltanex.util.DataInputStreamDigestWrapper;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.PasswordFetcher;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Talks to a Solartech sign (or to a unit through a SolarNet server) over a SecureProtocol with
 * its multiplexed channels: 0 control, 1 info, 2 librarian, 3 sources, 4 SolarNet control,
 * 6 arrow board, 16 display driver 0 and 32 scheduler 0. Requests go out on those channels; the answers come back
 * through the channel handlers and are handed to the MessageBoardManagers with the invoke
 * methods of MessageBoardCommunicator.
 * <p>
 * The unit is reached in one of four ways: a SecureProtocol the caller has already connected, a
 * channel of a carrier connection, a direct (or VPN) TCPMUX connection to the unit, or a login to
 * a SolarNet server that passes the traffic through to the unit.
 */
public class SolartechCommunicator extends MessageBoardCommunicator implements DisconnectListener
{
	private static final String LOG_ID = "SOLARTECH_COMM";

	/** TCPMUX port of a sign. */
	private static final int TCPMUX_PORT = 1;
	/** The client port of a SolarNet server (see solarnet.ClientConnection). */
	private static final int SOLARNET_CLIENT_PORT = 2001;
	/** How long manageFile and command wait for the unit's answer. */
	private static final long FILE_ANSWER_TIMEOUT_SECONDS = 30;
	/** The file actions the unit answers: read, directory listing, length, MD5, directory creation and CRC32. */
	private static final Set<Integer> ANSWERED_FILE_ACTIONS = Set.of(0, 2, 6, 8, 10, 12);

	private final UnitData unitData;
	private final SecureProtocol secure;
	private final boolean ownsProtocol;

	private ControlProtocol controlProtocol;
	private EmbededInfoProtocol info;

	/** The info channel, for callers that use it directly (e.g. the upgrade of several units). */
	public EmbededInfoProtocol infoProtocol;
	private EmbededLibrarianProtocol librarian;
	private EmbededSourceProtocol source;
	private EmbededDisplayDriverProtocol displayDriver;
	private EmbededSchedulerProtocol scheduler;
	private SolarNetControlProtocol solarnetControl;
	private ArrowBoardProtocol arrowBoard;

	/** How connect reaches the unit; null when the caller connects the SecureProtocol. */
	private final Connector connector;

	private volatile MessageCache messageCache;
	private final HashMap<String, String> configuration = new HashMap<String, String>();
	/** The answers about each file, for the requests about it that wait (requests run in parallel). */
	private final ConcurrentHashMap<String, BlockingQueue<InfoFileManagementPacket>> fileAnswers = new ConcurrentHashMap<String, BlockingQueue<InfoFileManagementPacket>>();
	private final BlockingQueue<InfoCommandPacket> commandAnswers = new ArrayBlockingQueue<InfoCommandPacket>(16);
	private final BlockingQueue<LibrarianPacket> insertionAnswers = new ArrayBlockingQueue<LibrarianPacket>(16);
	/** The message lists of each library, for getLibraryList without a cache ("" the working library). */
	private final ConcurrentHashMap<String, BlockingQueue<String[]>> listAnswers = new ConcurrentHashMap<String, BlockingQueue<String[]>>();
	private volatile ConnectionLog connectionLog;
	private volatile Thread readThread;
	/** Whether connect opened the unit's channel of a stateless multiplexer (see connect). */
	private volatile boolean multiplexedUnitConnected;

	private interface Connector
	{
		void connect(NetworkConnectClient client, PasswordFetcher passwordFetcher) throws Exception;
	}

	/**
	 * On a SecureProtocol the caller has set up (and connects itself). Channels the caller did not
	 * set up are added.
	 */
	public SolartechCommunicator(SecureProtocol sp, UnitData unitData)
	{
		this.unitData = unitData;
		this.secure = sp;
		this.ownsProtocol = false;
		this.connector = null;
		attachChannels();
	}

	/**
	 * Through a channel of a carrier connection to the SolarNet server, registered for the unit.
	 */
	public SolartechCommunicator(CarrierControlProtocol control, UnitData unitData)
	{
		this.unitData = unitData;
		this.secure = new SecureProtocol(null, false, true);
		this.ownsProtocol = true;
		attachChannels();
		this.connector = (client, fetcher) -> {
			startReading();
			if(!control.registerChannel(secure, unitData.solarnetID))
				throw new IOException("The carrier did not open a channel to " + unitData.solarnetID);
		};
	}

	/**
	 * Directly to the unit at its connection address ("host" or "host:port", TCPMUX by default),
	 * through the organization's connection manager (its VPN piercer) when it has one.
	 */
	public SolartechCommunicator(VpnPiercerOrganization org, UnitData unitData)
	{
		this.unitData = unitData;
		this.secure = new SecureProtocol(null, false, false);
		this.ownsProtocol = true;
		attachChannels();
		this.connector = (client, fetcher) -> {
			String address = unitData.connectionAddress;
			if(address.startsWith("vpn:")) address = address.substring(4);
			int port = TCPMUX_PORT;
			int colon = address.lastIndexOf(':');
			if(colon > 0)
			{
				port = Integer.parseInt(address.substring(colon + 1));
				address = address.substring(0, colon);
			}
			ConnectionManager cm = org != null ? org.getConnectionManager() : null;
			Connection c;
			if(cm != null)
			{
				c = cm.getConnection(address, port, false);
			}
			else
			{
				DirectConnectionManager dcm = new DirectConnectionManager(address, ConnectionManager.CONN_TYPE_INET, null, true);
				c = dcm.getConnection(address, port, false);
			}
			startReading();
			String password = (unitData.password != null && !unitData.password.isEmpty()) ? unitData.password : DEFAULT_UNIT_PASSWORD;
			secure.connect(c, UNIT_USERNAME, password, fetcher);
		};
	}

	/**
	 * Through a SolarNet server: logs in at the first server of the list that answers and asks it
	 * to pass the traffic through to the unit.
	 */
	public SolartechCommunicator(UnitData unitData, String organization, String username, String password, String softwareVersion, String[] serverAddresses)
	{
		this.unitData = unitData;
		this.secure = new SecureProtocol(null, false, false);
		this.ownsProtocol = true;
		attachChannels();
		this.connector = (client, fetcher) -> {
			Exception last = new IOException("No SolarNet server address was given.");
			for(String server : serverAddresses)
			{
				try
				{
					DirectConnectionManager cm = new DirectConnectionManager(server, ConnectionManager.CONN_TYPE_SOLARNET, null, true);
					cm.start();
					cm.connect(client);
					startReading();
					MsgLoginResponse response = SolarNetLogin.connect(secure, cm.getConnection(SOLARNET_CLIENT_PORT), organization, username, password, softwareVersion);
					if(!response.success)
						throw new IOException("The SolarNet server refused the login: " + response.explanation);
					MsgSetCurrentUnit unit = new MsgSetCurrentUnit();
					unit.unitID = unitData.solarnetID;
					unit.passthrough = true;
					solarnetControl.sendMessage(unit);
					return;
				}
				catch(Exception ex)
				{
					Log.warn(LOG_ID, "Unable to reach the unit through " + server, ex);
					last = ex;
				}
			}
			throw last;
		};
	}

	/** The account a sign's direct connection logs in with. */
	private static final String UNIT_USERNAME = "root";
	/** The password of a sign whose unit data has none. */
	private static final String DEFAULT_UNIT_PASSWORD = "CHANGE_ME";

	/**
	 * True for an address (with optional port) in the 10.0.0.0/8 network, the SolarNet VPN.
	 */
	public static boolean isSolarNetVPN(String address)
	{
		if(address == null) return false;
		String host = address;
		int colon = host.lastIndexOf(':');
		if(colon > 0) host = host.substring(0, colon);
		String[] parts = host.split("\\.");
		if(parts.length != 4) return false;
		try
		{
			for(String part : parts)
			{
				int v = Integer.parseInt(part);
				if(v < 0 || v > 255) return false;
			}
			return Integer.parseInt(parts[0]) == 10;
		}
		catch(NumberFormatException ex)
		{
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Channels
	// ---------------------------------------------------------------------------------------------

	private void attachChannels()
	{
		controlProtocol = secure.controlProtocol;
		if(controlProtocol == null)
		{
			controlProtocol = new ControlProtocol(secure, 0);
			secure.setControlProtocol(controlProtocol);
		}
		info = secure.infoProtocol;
		if(info == null)
		{
			info = new EmbededInfoProtocol(secure, 1);
			secure.setInfoProtocol(info);
		}
		infoProtocol = info;
		info.addListener(new InfoHandler());
		librarian = secure.librarianProtocol;
		if(librarian == null)
		{
			librarian = new EmbededLibrarianProtocol(secure, 2);
			secure.setLibrarianProtocol(librarian);
		}
		librarian.addListener(new LibrarianHandler());
		source = secure.sourceProtocol;
		if(source == null)
		{
			source = new EmbededSourceProtocol(secure, 3);
			secure.setSourceProtocol(source);
		}
		// the source channel reads nothing until it has a listener, and so stalls the whole link
		source.addListener(new SourceHandler());
		solarnetControl = secure.solarnetControlProtocol;
		if(solarnetControl == null)
		{
			solarnetControl = new SolarNetControlProtocol(secure, 4);
			secure.setSolarNetControlProtocol(solarnetControl);
		}
		solarnetControl.addListener(new ControlHandler());
		arrowBoard = secure.arrowboardProtocol;
		if(arrowBoard == null)
		{
			arrowBoard = new ArrowBoardProtocol(secure);
			secure.setArrowBoardProtocol(arrowBoard);
		}
		arrowBoard.addListener(new ArrowBoardHandler());
		displayDriver = secure.displayDriverProtocol[0];
		if(displayDriver == null)
		{
			displayDriver = new EmbededDisplayDriverProtocol(secure, 16);
			secure.setDisplayDriverProtocol(displayDriver, 0);
		}
		displayDriver.addListener(new DisplayHandler());
		SchedulerHandler sh = new SchedulerHandler();
		scheduler = secure.schedulerProtocol[0];
		if(scheduler == null)
		{
			scheduler = new EmbededSchedulerProtocol(secure, 32, sh);
			secure.setSchedulerProtocol(scheduler, 0);
		}
		else
		{
			scheduler.addListener(sh);
		}
		secure.addDisconnectListener(this);
	}

	/** Runs the SecureProtocol's read loop on a thread of its own (only for one this class made). */
	private synchronized void startReading()
	{
		if(ownsProtocol && readThread == null)
		{
			readThread = new Thread(secure, "SolartechCommunicator " + unitData.id);
			readThread.setDaemon(true);
			readThread.start();
		}
	}

	@Override
	public void connectionClosed(SecureProtocol protocol)
	{
		invokeConnectionChanged(false);
	}

	/**
	 * Sends a message on the SolarNet control channel (to the server the unit is reached through).
	 */
	public void sendSolarNetControlMessage(SolarNetControlMessage message) throws IOException
	{
		solarnetControl.sendMessage(message);
	}

	/**
	 * The last value the unit reported for a configuration variable, or null.
	 */
	public String getConfigurationVariable(String id) throws IOException
	{
		synchronized(configuration)
		{
			return configuration.get(id);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// MessageBoardCommunicator
	// ---------------------------------------------------------------------------------------------

	@Override
	public UnitData getUnitData()
	{
		return unitData;
	}

	@Override
	public void setMessageCache(MessageCache cache)
	{
		messageCache = cache;
	}

	@Override
	protected void setCapabilityFlags()
	{
		asynchronousLibraryNotification = true;
		asynchronousScheduleNotification = true;
		asynchronousDisplayNotification = true;
		asynchronousFontNotification = true;
		fontDigests = true;
		canUpgradeUnit = true;
		supportsLibraryRevisionID = true;
		supportsBatteryHistory = true;
		canSetTemporaryMessage = true;
		sendKeepAlives = true;
	}

	@Override
	public void connect(NetworkConnectClient networkConnectClient, PasswordFetcher passwordFetcher) throws Exception
	{
		if(connector != null) connector.connect(networkConnectClient, passwordFetcher);
		else if(secure instanceof StatelessUnitMultiplexedSecureProtocol && !multiplexedUnitConnected)
		{
			// a unit channel of the server's stateless multiplexer: opened like the main connection
			((StatelessUnitMultiplexedSecureProtocol) secure).connect();
			multiplexedUnitConnected = true;
		}
		invokeConnectionChanged(isConnected());
	}

	@Override
	public void disconnect()
	{
		try
		{
			secure.disconnect();
		}
		catch(IOException ex)
		{
			Log.warn(LOG_ID, ex);
		}
	}

	@Override
	public void dispose()
	{
		secure.removeDisconnectListener(this);
		if(ownsProtocol) secure.dispose();
	}

	@Override
	public boolean isConnected()
	{
		// a multiplexed unit channel shares the multiplexer's state, but is usable only once connected
		return secure.connected() && (multiplexedUnitConnected || !(secure instanceof StatelessUnitMultiplexedSecureProtocol));
	}

	/**
	 * What a manager needs first: the display, what it shows, the libraries and the power state.
	 */
	@Override
	public void getInitialData() throws IOException
	{
		requestDisplayParameters();
		requestCurrentlyDisplayingMessage(0);
		requestListOfLibraries();
		requestDefaultMessage(0);
		requestBatteryVoltage();
		requestSoftwareVersion();
		scheduler.requestDisplayNotification(true, false);
	}

	@Override
	public void requestBatteryVoltage() throws IOException
	{
		info.requestConfiguration("Battery Voltage");
	}

	@Override
	public void requestBatteryHistory(long which) throws IOException
	{
		info.requestHistoricalBatteryVoltage(which);
	}

	@Override
	public void requestCurrentlyDisplayingMessage(int which) throws IOException
	{
		displayDriver.querySequence();
	}

	@Override
	public void requestLibraryList(String librarianId) throws IOException
	{
		librarian.requestLibraryItemList(librarianId);
	}

	@Override
	public void requestConfigurationVariable(String which) throws IOException
	{
		info.requestConfiguration(which);
	}

	@Override
	public void sendConfigurationVariable(String id, String value) throws IOException
	{
		info.sendConfiguration(id, value);
	}

	@Override
	public void requestMessage(String librarianId, String name) throws IOException
	{
		if(librarianId == null || librarianId.isEmpty())
			librarian.requestItem(name);
		else
			librarian.requestLibraryItem(librarianId, name);
	}

	@Override
	public void requestOperatingStatus(int which) throws IOException
	{
		displayDriver.everythingWorkingPerfectly();
	}

	@Override
	public void requestPosition() throws IOException
	{
		info.requestConfiguration("Location");
	}

	@Override
	public void requestPhotocellLevel() throws IOException
	{
		info.requestConfiguration("Raw Photocell Reading");
	}

	@Override
	public void requestPhotocellLimits() throws IOException
	{
		info.getPhotocellLimits();
	}

	@Override
	public void requestTemperature() throws IOException
	{
		info.requestConfiguration("Temperature");
	}

	@Override
	public void requestUptime() throws IOException
	{
		info.requestConfiguration("Uptime");
	}

	@Override
	public void requestRuntime() throws IOException
	{
		info.requestConfiguration("Current Runtime");
	}

	@Override
	public void requestLifetimeRuntime() throws IOException
	{
		info.requestConfiguration("Lifetime Runtime");
	}

	@Override
	public void requestProjectedRuntime() throws IOException
	{
		info.requestConfiguration("Projected Runtime");
	}

	@Override
	public void requestDisplayParameters() throws IOException
	{
		displayDriver.queryCapabilities();
	}

	@Override
	public void requestFontList(int displayBoard) throws IOException
	{
		info.requestFontList();
	}

	/**
	 * An empty (or null) library is the unit's working library. Waits for the unit's answer: its
	 * acknowledgement, or its librarian error as an ActionFailedException.
	 */
	@Override
	public void putMessage(String librarianId, Sequence message) throws IOException, ActionFailedException
	{
		insertionAnswers.clear();
		if(librarianId == null || librarianId.isEmpty())
			librarian.sendItem(message);
		else
			librarian.sendLibraryItem(librarianId, message);
		try
		{
			long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(FILE_ANSWER_TIMEOUT_SECONDS);
			while(true)
			{
				LibrarianPacket answer = insertionAnswers.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
				if(answer == null)
					throw new IOException("No answer from unit " + unitData.id + " about the message " + message.getTitle());
				if(answer instanceof LibrarianErrorPacket)
					throw new ActionFailedException(((LibrarianErrorPacket) answer).getError());
				if(message.getTitle().equals(((LibrarianInsertionAcknowledgementPacket) answer).getTitle()))
					return;
			}
		}
		catch(InterruptedException ex)
		{
			throw new IOException("Interrupted while waiting for the answer about the message " + message.getTitle(), ex);
		}
	}

	@Override
	public void deleteMessage(String borough, String messageName) throws IOException
	{
		librarian.deleteLibraryItem(borough, messageName);
	}

	/**
	 * The scheduler of a display board; boards without a channel of their own use board 0's.
	 */
	private EmbededSchedulerProtocol schedulerFor(int which)
	{
		if(which >= 0 && which < secure.schedulerProtocol.length && secure.schedulerProtocol[which] != null)
			return secure.schedulerProtocol[which];
		return scheduler;
	}

	/**
	 * The message goes into the unit's active library first, so the scheduler can find it by
	 * title.
	 */
	@Override
	public void setDefaultMessage(int which, Sequence message) throws IOException, ActionFailedException
	{
		librarian.sendItem(message);
		schedulerFor(which).setDefaultSequence(message.getTitle());
	}

	@Override
	public void setTemporaryMessage(int which, Sequence message, int duration) throws IOException, ActionFailedException
	{
		librarian.sendItem(message);
		schedulerFor(which).send(new SchedulerTemporaryMessagePacket("", message.getTitle(), duration));
	}

	/**
	 * A null message clears the override.
	 */
	@Override
	public void setOverrideMessage(int which, Sequence message) throws IOException, ActionFailedException
	{
		if(message != null) librarian.sendItem(message);
		schedulerFor(which).setOverrideSequence(message == null ? "" : message.getTitle());
	}

	/**
	 * Asks the server, on the arrow board channel, to set the unit's pattern; its answer comes back
	 * on that channel as the new pattern or as an error.
	 */
	@Override
	public void setArrowPattern(int pattern) throws IOException, ActionFailedException
	{
		MsgPattern msg = new MsgPattern();
		msg.query = false;
		msg.pattern = pattern;
		arrowBoard.send(msg);
	}

	@Override
	public void requestCurrentTime() throws IOException
	{
		info.getTime();
	}

	@Override
	public void requestFlashingBeaconsStatus(int which) throws IOException
	{
		info.requestConfiguration("Flashing Beacons");
	}

	@Override
	public void setTime(long now, TimeZone zone) throws IOException
	{
		info.setTime(now / 1000, zone.getID());
	}

	@Override
	public void adjustTime(long millis) throws IOException
	{
		info.adjustTime(millis);
	}

	@Override
	public void requestFontsDigest() throws IOException
	{
		info.requestFontsDigest();
	}

	@Override
	public void requestFontsDescription(boolean requestDetailedDescription) throws IOException
	{
		info.requestFontsDescription(requestDetailedDescription);
	}

	@Override
	public void requestFontsDescription() throws IOException
	{
		info.requestFontsDescription(false);
	}

	@Override
	public void requestFont(FontDescriptionBlock fontDescription) throws IOException
	{
		info.requestFont(fontDescription.fontName);
	}

	@Override
	public void requestMULTIFont() throws IOException
	{
		info.requestConfiguration("MULTI Font");
	}

	@Override
	public void requestPixelFailureReport() throws IOException
	{
		displayDriver.requestPixelFailureReport(false);
	}

	@Override
	public void requestEnergyReport(boolean voltage1, boolean current1, boolean voltage2, boolean current2, int maxSamples, int coalesce) throws IOException
	{
		info.requestEmsDataLog(voltage1, current1, voltage2, current2, maxSamples, coalesce);
	}

	@Override
	public long getTimeOfLastTraffic()
	{
		return secure.lastTrafficTime;
	}

	@Override
	public long getTimeofLastReceivedTraffic()
	{
		return secure.lastReceivedTrafficTime;
	}

	@Override
	public long getTimeOfLastSentTraffic()
	{
		return secure.lastSentTrafficTime;
	}

	/**
	 * Requests made until endRequestBlock are sent together.
	 */
	@Override
	public void beginRequestBlock()
	{
		try
		{
			secure.enablePacketSending(false);
		}
		catch(IOException ex)
		{
			Log.warn(LOG_ID, ex);
		}
	}

	@Override
	public void endRequestBlock()
	{
		try
		{
			secure.enablePacketSending(true);
		}
		catch(IOException ex)
		{
			Log.warn(LOG_ID, ex);
		}
	}

	@Override
	public void requestOverrideMessage(int librarianId) throws IOException
	{
		schedulerFor(librarianId).requestOverrideSequence();
	}

	@Override
	public void requestDefaultMessage(int librarianId) throws IOException
	{
		schedulerFor(librarianId).requestDefaultSequence();
	}

	@Override
	public void requestScheduleList(int librarianId) throws IOException
	{
		schedulerFor(librarianId).requestScheduleList();
	}

	@Override
	public void insertSchedule(int librarianId, Schedule schedule) throws IOException
	{
		schedulerFor(librarianId).send(schedule);
	}

	@Override
	public void removeSchedule(int librarianId, Schedule schedule) throws IOException
	{
		schedulerFor(librarianId).cancelSchedule(schedule);
	}

	@Override
	public void requestReconnection() throws IOException
	{
		disconnect();
		if(connector != null)
		{
			try
			{
				connector.connect(null, null);
			}
			catch(IOException ex)
			{
				throw ex;
			}
			catch(Exception ex)
			{
				throw new IOException(ex);
			}
		}
	}

	@Override
	public boolean usingScheduling()
	{
		return true;
	}

	/**
	 * Sends the request on the info channel and waits for the unit's answer about the same file.
	 * The unit does not answer a write, a deletion or the executable bit: those return null at once.
	 */
	@Override
	public InfoFileManagementPacket manageFile(InfoFileManagementPacket packet) throws IOException
	{
		if(!ANSWERED_FILE_ACTIONS.contains(packet.getAction()))
		{
			info.send(packet);
			return null;
		}
		BlockingQueue<InfoFileManagementPacket> answers = fileAnswers.computeIfAbsent(packet.getFile(), f -> new ArrayBlockingQueue<InfoFileManagementPacket>(16));
		answers.clear();
		info.send(packet);
		try
		{
			InfoFileManagementPacket answer = answers.poll(FILE_ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			if(answer == null)
				throw new IOException("No answer from unit " + unitData.id + " about " + packet.getFile());
			return answer;
		}
		catch(InterruptedException ex)
		{
			throw new IOException("Interrupted while waiting for the answer about " + packet.getFile(), ex);
		}
	}

	/**
	 * Sends the command on the info channel and waits for the unit's answer: the same command and
	 * id, with the result as its parameter.
	 */
	@Override
	public InfoCommandPacket command(InfoCommandPacket packet) throws IOException
	{
		commandAnswers.clear();
		info.send(packet);
		try
		{
			long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(FILE_ANSWER_TIMEOUT_SECONDS);
			while(true)
			{
				InfoCommandPacket answer = commandAnswers.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
				if(answer == null)
					throw new IOException("No answer from unit " + unitData.id + " to the command " + packet.getCommand());
				if(answer.getId() == packet.getId() && packet.getCommand().equals(answer.getCommand()))
					return answer;
			}
		}
		catch(InterruptedException ex)
		{
			throw new IOException("Interrupted while waiting for the answer to the command " + packet.getCommand(), ex);
		}
	}

	@Override
	public void sendInfoPacket(InfoPacket packet) throws IOException
	{
		info.send(packet);
	}

	@Override
	public void sendDisplayDriverPacket(int board, DisplayDriverPacket packet) throws IOException
	{
		EmbededDisplayDriverProtocol d = board == 0 ? displayDriver : secure.displayDriverProtocol[board];
		if(d == null)
			throw new IOException("Unit " + unitData.id + " has no display driver channel " + board);
		d.send(packet);
	}

	/**
	 * The message list as the cache holds it; without a cache it is asked of the unit (an empty
	 * library is its working library) and its answer waited for.
	 */
	@Override
	public String[] getLibraryList(String lib)
	{
		MessageCache cache = messageCache;
		if(cache != null)
			return cache.getMessageList(lib);
		BlockingQueue<String[]> answers = listAnswers.computeIfAbsent(lib, l -> new ArrayBlockingQueue<String[]>(16));
		answers.clear();
		try
		{
			if(lib.isEmpty())
				librarian.requestItemList();
			else
				librarian.requestLibraryItemList(lib);
			String[] list = answers.poll(FILE_ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			if(list == null)
				Log.warn(LOG_ID, "No answer from unit %s about the library \"%s\"", unitData.id, lib);
			return list;
		}
		catch(IOException | InterruptedException ex)
		{
			Log.warn(LOG_ID, ex);
			return null;
		}
	}

	/**
	 * The message as the cache holds it; one it does not hold yet is asked of the unit, and comes
	 * to the managers (and the cache) when the unit answers.
	 */
	@Override
	public Sequence getMessage(String library, String messageName)
	{
		MessageCache cache = messageCache;
		Sequence s = cache == null ? null : cache.getMessage(library, messageName);
		if(s == null && cache != null)
		{
			try
			{
				requestMessage(library, messageName);
			}
			catch(IOException ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}
		return s;
	}

	@Override
	public void requestArrowPattern() throws IOException
	{
		MsgPattern msg = new MsgPattern();
		msg.query = true;
		arrowBoard.send(msg);
	}

	@Override
	public void requestArrowBoardIntensityControl() throws IOException
	{
		info.requestConfiguration("Display Intensity Override");
	}

	@Override
	public void setFontList(String fontListFile) throws IOException
	{
		info.sendFontList(fontListFile);
	}

	@Override
	public void rebootUnit() throws IOException
	{
		info.rebootMachine();
	}

	@Override
	public boolean setCommunicationPassword(byte[] passwordFile) throws IOException
	{
		info.setSecret(passwordFile);
		return true;
	}

	@Override
	public void requestNtcipStatus() throws IOException
	{
		info.requestConfiguration("NTCIP Interface Status");
	}

	@Override
	public void requestSources() throws IOException
	{
		source.dataSourceNotificationRequest();
		source.eventSourceNotificationRequest();
	}

	@Override
	public LibrarianProtocol getLibrarian()
	{
		return librarian;
	}

	@Override
	public void requestListOfLibraries() throws IOException
	{
		librarian.requestLibraryList();
	}

	@Override
	public void requestSoftwareVersion() throws IOException
	{
		info.requestConfiguration("Software Version");
	}

	/**
	 * Copies the upgrade to the unit and asks it to reboot into it.
	 */
	@Override
	public void upgradeUnit(byte[] upgradeData) throws IOException
	{
		info.putFile(UPGRADE_FILE, upgradeData);
		info.rebootMachine();
	}

	/** Where an upgrade is put on the unit. */
	private static final String UPGRADE_FILE = "/tmp/upgrade.tar.gz";

	@Override
	public void requestConnectionStatus()
	{
		invokeConnectionChanged(isConnected());
	}

	@Override
	public void verifyConnectionStatus()
	{
		if(isConnected())
		{
			try
			{
				info.ping(true);
			}
			catch(IOException ex)
			{
				Log.warn(LOG_ID, ex);
				invokeConnectionChanged(false);
			}
		}
		else
		{
			invokeConnectionChanged(false);
		}
	}

	@Override
	public void confirmLibraryCache() throws IOException
	{
		info.requestConfiguration("Librarian Revision");
	}

	@Override
	public void setUniqueID(long uniqueID) throws IOException
	{
		info.sendConfiguration("SolarNet Unit ID", Long.toString(uniqueID));
	}

	@Override
	public void requestUnitID() throws IOException
	{
		info.requestConfiguration("SolarNet Unit ID");
	}

	@Override
	public void resetConnectionWatchdog(int timeout) throws IOException
	{
		info.ping(true);
	}

	@Override
	public void requestNtcipCommunityString() throws IOException
	{
		info.requestConfiguration("NTCIP Interface Control");
	}

	@Override
	public void setConnectionLog(ConnectionLog connectionLog)
	{
		this.connectionLog = connectionLog;
		secure.setConnectionLog(connectionLog);
	}

	@Override
	public void requestBaseNtcipUnitData() throws IOException
	{
		info.requestConfiguration("Software Version");
	}

	@Override
	public void requestSensorLogs(long sequenceNumber) throws IOException
	{
		info.requestSensorLog(sequenceNumber);
	}

	/** Asks the server the unit is reached through for the unit's status. */
	@Override
	public void requestUnitStatus() throws IOException
	{
		MsgUnitStatus msg = new MsgUnitStatus();
		msg.unitID = unitData.solarnetID;
		msg.query = true;
		solarnetControl.sendMessage(msg);
	}

	@Override
	public void requestMessageBoardType() throws IOException
	{
		info.requestConfiguration("Module Type");
	}

	@Override
	public void requestCharacterCells() throws IOException
	{
		info.requestConfiguration("Character Cells");
	}

	// ---------------------------------------------------------------------------------------------
	// Answers
	// ---------------------------------------------------------------------------------------------

	private static double parseDouble(String value)
	{
		try
		{
			return Double.parseDouble(value.trim());
		}
		catch(RuntimeException ex)
		{
			return Double.NaN;
		}
	}

	private static long parseLong(String value)
	{
		try
		{
			return Long.parseLong(value.trim());
		}
		catch(RuntimeException ex)
		{
			return -1;
		}
	}

	/**
	 * A configuration variable from the unit: kept for getConfigurationVariable, handed on as is,
	 * and for the variables with a dedicated callback also through that callback.
	 */
	private void configurationVariable(String id, String value)
	{
		if(id == null) return;
		synchronized(configuration)
		{
			configuration.put(id, value);
		}
		invokeConfigurationVariable(id, value);
		if(value == null) return;
		switch(id)
		{
			case "Battery Voltage": invokeBatteryVoltage(parseDouble(value)); break;
			case "Temperature": invokeTemperature(parseDouble(value)); break;
			// in seconds; a server passes it on as "%d days %d hours %d minutes"
			case "Uptime": invokeUptime(TimeUtil.isValidTimePattern(value.trim()) ? TimeUtil.toSeconds(value.trim()) : parseLong(value)); break;
			// in whole hours on the unit; the managers take seconds, as for the uptime
			case "Current Runtime": invokeRuntime(parseLong(value) * 3600L); break;
			case "Lifetime Runtime": invokeLifetimeRuntime(parseLong(value)); break;
			case "Projected Runtime": invokeProjectedRuntime(value); break;
			case "Software Version": invokeSoftwareVersion(value); break;
			case "SolarNet Unit ID": invokeUnitID(parseLong(value)); break;
			case "Raw Photocell Reading": invokePhotocellReading((int) parseLong(value)); break;
			case "Flashing Beacons": invokeFlashingBeaconsOn("true".equalsIgnoreCase(value.trim()) || "on".equalsIgnoreCase(value.trim())); break;
			case "Adaptive Blanking Level": invokeAdaptiveBlankingLevel((int) parseLong(value)); break;
			case "Compass Reading": invokeCompassReading(parseDouble(value)); break;
			case "Librarian Revision":
				MessageCache cache = messageCache;
				if(cache != null)
				{
					try
					{
						cache.checkRevision(Long.parseLong(value.trim(), 16));
					}
					catch(NumberFormatException ex)
					{
						Log.warn(LOG_ID, "Bad librarian revision \"%s\"", value);
					}
				}
				break;
			case "Location":
				if(!value.trim().isEmpty()) invokePosition(GpsPosition.parseInfoDaemonVariable(value.trim()));
				break;
			default:
				break;
		}
	}

	private class InfoHandler extends InfoPacketHandler
	{
		@Override
		public void configurationPacket(InfoConfigurationPacket p)
		{
			configurationVariable(p.getID(), p.getValue());
		}

		@Override
		public void setTimePacket(InfoSetTimePacket p)
		{
			invokeCurrentTime(p.getTime() * 1000, TimeZone.getTimeZone(p.getTimeZone()));
		}

		@Override
		public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p)
		{
			invokePhotocellLimits(p.getMin(), p.getMax());
		}

		@Override
		public void fontListPacket(InfoFontListPacket p)
		{
			invokeFontList(p.getText().split("\n"));
		}

		@Override
		public void fontsDigestPacket(InfoFontsDigestPacket p)
		{
			invokeFontsDigest(p.getMD5());
		}

		@Override
		public void fontsDescriptionPacket(InfoFontsDescriptionPacket p)
		{
			invokeFontsDescription(p);
		}

		@Override
		public void fontPacket(InfoFontPacket p)
		{
			// The font file as the unit sent it; its MD5 is taken over the bytes read, as the
			// sign's font manager takes it.
			try
			{
				MessageDigest md = MessageDigest.getInstance("MD5");
				DataInputStreamDigestWrapper w = new DataInputStreamDigestWrapper(md);
				w.setDataInputStream(new DataInputStream(new ByteArrayInputStream(p.getRawFontData())));
				DisplayFont font = new DisplayFont(w, p.getName());
				md.digest(font.md5, 0, 16);
				invokeFont(font);
			}
			catch (Exception ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}

		@Override
		public void emsCurrentDataPacket(InfoEmsCurrentDataPacket p)
		{
			invokeEnergyData(p.batteryVolts, p.loadAmps, p.solarVolts, p.solarAmps);
		}

		@Override
		public void emsDataLogPacket(InfoEmsDataLogPacket p)
		{
			invokeEnergyReport(p);
		}

		@Override
		public void sensorLogPacket(InfoSensorLogPacket p)
		{
			invokeEnergyReport(p);
		}

		@Override
		public void historicalBatteryVoltagesPacket(InfoHistoricalBatteryVoltagePacket p)
		{
			invokeBatteryHistory(p.records);
		}

		@Override
		public void debugLogPacket(InfoDebugLogPacket p)
		{
			invokeDebugLogPacket(p);
		}

		@Override
		public void radarBinaryPacket(InfoRadarBinaryPacket p)
		{
			invokeRadarBinaryPacket(p);
		}

		@Override
		public void fileManagementPacket(InfoFileManagementPacket p)
		{
			BlockingQueue<InfoFileManagementPacket> answers = fileAnswers.get(p.getFile());
			if(answers != null)
				answers.offer(p);
		}

		@Override
		public void commandPacket(InfoCommandPacket p)
		{
			commandAnswers.offer(p);
		}

		@Override
		public void errorPacket(InfoErrorPacket p)
		{
			invokeStatusDescription("Unit error " + p.getCode() + ": " + p.getError(), 2, null);
		}

		@Override
		public void connectionOpened()
		{
			invokeConnectionChanged(true);
		}
	}

	private class LibrarianHandler extends LibrarianPacketHandler
	{
		@Override
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
		{
			MessageCache cache = messageCache;
			if(cache != null) cache.setMessageList(p.getLibraryName(), p.getItems());
			BlockingQueue<String[]> answers = listAnswers.get(p.getLibraryName());
			if(answers != null) answers.offer(p.getItems());
			invokeMessageList(p.getLibraryName(), p.getItems());
		}

		/** The list of the unit's working library (library ""), as it answers getLibraryList for it. */
		@Override
		public void itemListPacket(LibrarianItemListPacket p)
		{
			BlockingQueue<String[]> answers = listAnswers.get("");
			if(answers != null) answers.offer(p.getItems());
		}

		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
		{
			Sequence item = p.getItem();
			MessageCache cache = messageCache;
			if(cache != null && item != null) cache.putMessage(p.getLibraryName(), item.getTitle(), item);
			invokeMessage(p.getLibraryName(), item);
		}

		/** A message of the unit's working library (library ""), as it answers requestMessage for it. */
		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			Sequence item = p.getItem();
			MessageCache cache = messageCache;
			if(cache != null && item != null) cache.putMessage("", item.getTitle(), item);
			invokeMessage("", item);
		}

		@Override
		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
		{
			invokeNoSuchMessage(p.getLibraryName(), p.getSequenceName());
		}

		@Override
		public void errorPacket(LibrarianErrorPacket p)
		{
			insertionAnswers.offer(p);
			invokeLibrarianError(p.getErrorCode(), p.getError());
		}

		@Override
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
		{
			insertionAnswers.offer(p);
		}

		@Override
		public void libraryListPacket(LibrarianLibraryListPacket p)
		{
			MessageCache cache = messageCache;
			if(cache != null) cache.setLibraryList(p.getLibraries());
			invokeListOfLibraries(p.getLibraries());
		}

		@Override
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
		{
			MessageCache cache = messageCache;
			if(cache != null) cache.removeMessage(p.getLibrary(), p.getTitle());
			invokeMessageDeleted(p.getLibrary(), p.getTitle());
		}

		@Override
		public void revisionNumberPacket(LibrarianRevisionNumberPacket p)
		{
			MessageCache cache = messageCache;
			if(cache != null) cache.checkRevision(p.getRevisionID());
		}
	}

	private class SchedulerHandler extends SchedulerPacketHandler
	{
		@Override
		public void informationPacket(SchedulerInformationPacket p)
		{
			invokeScheduleList(0, p.getSchedulerPackets());
		}

		@Override
		public void sequencePacket(SchedulerSequencePacket p)
		{
			invokeDefaultMessage(0, p.getSequenceTitle());
		}

		// the unit announces each schedule it adds or cancels to all of its scheduler clients

		@Override
		public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p)
		{
			invokeInsertSchedule(0, p.getSchedule());
		}

		@Override
		public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p)
		{
			invokeInsertSchedule(0, p.getSchedule());
		}

		@Override
		public void recurrentPacket(SchedulerRecurrentPacket p)
		{
			invokeInsertSchedule(0, p.getSchedule());
		}

		@Override
		public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p)
		{
			invokeInsertSchedule(0, p.getSchedule());
		}

		@Override
		public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
		{
			invokeInsertSchedule(0, p.getSchedule());
		}

		@Override
		public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
		{
			invokeInsertSchedule(0, p.getSchedule());
		}

		@Override
		public void cancellationPacket(SchedulerCancellationPacket p)
		{
			invokeRemoveSchedule(0, p.getSchedule());
		}

		@Override
		public void overrideSequencePacket(SchedulerOverrideSequencePacket p)
		{
			invokeOverrideMessage(0, p.getSequenceTitle());
		}

		@Override
		public void temporaryMessage(SchedulerTemporaryMessagePacket p)
		{
			invokeTemporaryMessage(0, p.library, p.messageTitle, p.duration);
		}
	}

	/**
	 * Passes the unit's source descriptions on; the other packets of the events channel are of no
	 * use to a communicator.
	 */
	private class SourceHandler implements EventsPacketHandler
	{
		@Override
		public void textSourceInformationPacket(EventsTextSourceInformationPacket p)
		{
			invokeSourceDescription(p);
		}

		@Override
		public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p)
		{
			invokeSourceDescription(p);
		}

		@Override
		public void descriptionPacket(EventsEventDescriptionPacket p)
		{
			invokeSourceDescription(p);
		}

		@Override public void subscriptionPacket(EventsFilterPacket p) { }
		@Override public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) { }
		@Override public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) { }
		@Override public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) { }
		@Override public void eventPacket(EventsEventPacket p) { }
		@Override public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) { }
		@Override public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) { }
		@Override public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) { }
		@Override public void argumentPacket(EventsArgumentPacket p) { }
		@Override public void dataRequestPacket(EventsDataRequestPacket p) { }
		@Override public void textDataPacket(EventsTextDataPacket p) { }
		@Override public void graphicsDataPacket(EventsGraphicsDataPacket p) { }
		@Override public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) { }
		@Override public void notificationPacket(EventsEventSourceNotificationRequestPacket p) { }
		@Override public void notificationPacket(EventsDataSourceNotificationRequestPacket p) { }
		@Override public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) { }
		@Override public void invalidArgumentPacket(EventsInvalidArgumentPacket p) { }
		@Override public void connectionOpened() { }
		@Override public void connectionClosed() { }
	}

	private class DisplayHandler extends PacketHandler
	{
		@Override
		public void sequencePacket(SequencePacket p)
		{
			invokeNowPlaying(0, p.getSequence());
		}

		@Override
		public void capabilitiesPacket(CapabilitiesPacket p)
		{
			invokeSignDescription(0, p.boardWidth, p.boardHeight, p.frameDelay, p.bitsPerPixel, p.bitsPerColor);
		}

		@Override
		public void pixelFailureReportPacket(PixelFailureReportPacket p)
		{
			invokePixelFailureReport(p);
		}
	}

	private class ArrowBoardHandler extends ArrowBoardPacketHandler
	{
		@Override
		public void pattern(MsgPattern msg)
		{
			invokePattern(msg.pattern);
		}

		@Override
		public void intensityControl(MsgIntensityControl msg)
		{
			invokeArrowBoardIntensityControl(msg.intensity);
		}

		@Override
		public void arrowBoardError(MsgArrowBoardError msg)
		{
			invokeStatusDescription("Pattern " + msg.pattern + " not set: " + msg.error, 2, null);
		}
	}

	private class ControlHandler extends SolarNetControlPacketHandler
	{
		/** The server's word on whether it is connected to the unit. */
		@Override
		public void connectedToUnit(MsgUnitConnected msg)
		{
			invokeConnectionStatus(msg);
		}

		@Override
		public void batteryInfo(MsgBatteryInfo msg)
		{
			invokeBatteryInfo(msg);
		}

		@Override
		public void solarTrakUnitData(MsgSolarTrakUnitData msg)
		{
			invokeSolarTrakUnitData(msg);
		}

		@Override
		public void unitFeatures(MsgUnitFeatures msg)
		{
			invokeDopplerRadar(msg);
		}

		@Override
		public void unitIsSmartZoneSensor(MsgUnitIsSmartZoneSensor msg)
		{
			invokeUnitIsSmartZoneSensor(msg);
		}

		@Override
		public void lostPower(MsgLostPower msg)
		{
			invokeLostPower(msg);
		}

		/** The server's status of the unit ("Normal", "Not Connected"...), its severity and highlight. */
		@Override
		public void unitStatus(MsgUnitStatus msg)
		{
			invokeStatusDescription(msg.status, msg.colorCode, msg.highlightColor == null ? null : new Color(Integer.parseInt(msg.highlightColor, 16)));
		}
	}

	@Override
	public String toString()
	{
		return "SolartechCommunicator(" + unitData.id + ")";
	}
}
