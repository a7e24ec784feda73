package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.commandcenter.MessageBoardManager;
import com.seltanex.commandcenter.RemoteFontManager;
import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.ntcip.NtcipCommunicator;
import com.seltanex.protocols.carrier.MsgConnectedToUnit;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.SetTestModePacket;
import com.seltanex.protocols.displaydriver.TestModulePacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetSolarPanelOrientationPacket;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.BadPasswordException;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.PasswordFetcher;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.types.ObjectId;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

/**
 * A message board (sign) held by the server. Its description is the stored MessageBoardInfo; when
 * the board's organization is assigned to this server, the board keeps a connection to the unit
 * through a MessageBoardCommunicator (direct, or through the peer server that holds it). What the
 * unit reports is cached here and passed on to the connected clients (RemoteConnection
 * listeners); the getters answer from the cache and, when asked to, fetch a missing value from
 * the unit and wait a short time for it.
 */
public class MessageBoard extends Asset implements PasswordFetcher, NetworkConnectClient, MessageBoardDisplayInfo
{
	private static final String LOG_ID = "MESSAGE_BOARD";

	/** How long a getter that fetches from the unit waits for the answer. */
	private static final long FETCH_WAIT_MILLIS = 10000;

	/** Reconnection attempts are spaced by at least this much. */
	private static final long RECONNECT_INTERVAL_NANOS = 60L * 1_000_000_000L;

	/** Number of display boards (librarians) a unit may drive. */
	private static final int MAX_BOARDS = 4;

	private static final AtomicInteger runningConnectors = new AtomicInteger();

	public volatile MessageBoardInfo unitInfo;

	/** The unit's ID (the Mongo ID of its description). */
	public final String unitID;

	public volatile String unitName;

	/** The software version the unit reported last. */
	public volatile String softwareVersion;

	/** Why the last connection attempt failed (NONE when connected). */
	public volatile ConnectionProblem noConnectionReason = ConnectionProblem.NONE;

	/** Set when a peer server reports that it connected to this unit for us. */
	public volatile MsgConnectedToUnit lastRemoteConnect;

	private volatile MessageBoardCommunicator communicator;
	private volatile Manager manager;
	private volatile boolean connecting = false;
	private volatile long lastConnectAttempt = System.nanoTime() - 2 * RECONNECT_INTERVAL_NANOS;
	private final ArrayList<Runnable> afterConnectAttempt = new ArrayList<>();

	// ---- what the unit reported ----------------------------------------------------------------
	private final Sequence[] currentlyPlaying = new Sequence[MAX_BOARDS];
	private final String[] overrideMessages = new String[MAX_BOARDS];
	private final String[] defaultMessages = new String[MAX_BOARDS];
	private final Integer[] operationalStatus = new Integer[MAX_BOARDS];
	private final HashMap<Integer, ArrayList<Schedule>> schedules = new HashMap<>();
	private volatile Boolean flashingBeaconsOn;
	private volatile Boolean ntcipInControl;
	private volatile long uptime = -1;
	private volatile long runtime = -1;
	private volatile long lifetimeRuntime = -1;
	private volatile long unitTime = -1;
	private volatile long unitTimeReceived;
	private volatile TimeZone timeZone = TimeZone.getDefault();
	private volatile String[] listOfLibraries;
	private final ConcurrentHashMap<String, String[]> libraryLists = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, Sequence> messages = new ConcurrentHashMap<>();
	private volatile String[] fontList;
	private volatile InfoFontsDescriptionPacket fontsDescription;
	private final ConcurrentHashMap<String, DisplayFont> fonts = new ConcurrentHashMap<>();
	/** The unit's fonts as its communicator sends them, for the MULTI an NTCIP unit is sent. */
	private final RemoteFontManager unitFonts = new RemoteFontManager();
	private volatile PixelFailureReportPacket pixelFailureReport;
	private volatile InfoEmsDataLogPacket energyReport;
	private final ArrayList<EventsPacket> availableSources = new ArrayList<>();
	private final ArrayList<SensorLogDataPoint> sensorLogCache = new ArrayList<>();

	private final Object replyLock = new Object();

	public MessageBoard(MessageBoardInfo info)
	{
		super(info);
		this.unitInfo = info;
		this.unitID = info.id.toString();
		this.unitName = info.name;
		this.softwareVersion = info.softwareVersion;
	}

	// =============================================================================================
	// Loading and creation
	// =============================================================================================

	private static void insertIntoRuntimeStructures(MessageBoard mb, Organization fallback)
	{
		SolarNetServer.units.put(mb.unitID, mb);
		SolarNetServer.messageboards.put(mb.unitID, mb);
		if (mb.unitInfo.solarcommID != null && !mb.unitInfo.solarcommID.isEmpty())
			SolarNetServer.unitsBySolarCommID.put(mb.unitInfo.solarcommID, mb);
		Organization org = mb.unitInfo.organizationID != null ? SolarNetServer.organizations.get(mb.unitInfo.organizationID) : null;
		if (org == null)
			org = fallback;
		if (org != null)
			org.addAsset(mb);
	}

	/** Loads every stored message board into the run-time maps and their organizations. */
	public static void loadUnits()
	{
		Organization solartech = SolarNetServer.getSolarTechOrganization();
		Query<MessageBoardInfo> query = SolarNetServer.getMorphiaDS().find(MessageBoardInfo.class);
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.primary());
		options.noCursorTimeout(true);
		for (MessageBoardInfo info : query.fetch(options))
		{
			try
			{
				insertIntoRuntimeStructures(new MessageBoard(info), solartech);
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}

	/** A peer created a message board: read it and add it to the organization. */
	public static void newUnit(Organization organization, String unitID)
	{
		MessageBoardInfo info = SolarNetServer.getMorphiaDS().get(MessageBoardInfo.class, new ObjectId(unitID));
		if (info == null)
		{
			Log.warn(LOG_ID, "newUnit: no message board %s in the database", unitID);
			return;
		}
		MessageBoard mb = new MessageBoard(info);
		insertIntoRuntimeStructures(mb, organization);
		if (SolarNetServer.activeServer && mb.isActive())
			mb.start();
	}

	/** Finds a board by SolarComm ID in the database and adds it to the run-time maps. */
	public static Asset findBySolarCommID(String solarCommID)
	{
		Query<MessageBoardInfo> query = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class);
		query.useReadPreference(ReadPreference.primary());
		query.filter("solarcommID =", solarCommID);
		MessageBoardInfo info = query.get();
		if (info == null)
			return null;
		MessageBoard existing = SolarNetServer.messageboards.get(info.id.toString());
		if (existing != null)
			return existing;
		MessageBoard mb = new MessageBoard(info);
		Log.info(LOG_ID, "findBySolarCommID: found %s in the database, inserting it into the run-time structures.", mb);
		insertIntoRuntimeStructures(mb, SolarNetServer.getSolarTechOrganization());
		return mb;
	}

	/** A unit that reported through the SolarTrak interchange but is not known yet. */
	public static Asset createUnit(InterchangeMessage msg)
	{
		MessageBoardInfo info = new MessageBoardInfo();
		info.name = "SN-" + msg.serial;
		info.description = "Serial Number " + msg.serial;
		info.address = msg.address;
		info.connectionType = "SolarNet";
		info.active = true;
		info.deleted = false;
		info.solarcommID = msg.serial;
		Organization org = SolarNetServer.getSolarTechOrganization();
		info.organizationID = org.id.toString();
		info.initializationDate = System.currentTimeMillis();
		info.serviceRenewalDate = info.initializationDate;
		info.save();
		MessageBoard mb = new MessageBoard(info);
		insertIntoRuntimeStructures(mb, org);
		SolarNetServer.solarnetCollaborator.weCreatedAUnit(mb);
		try
		{
			ArrayList<Asset> list = new ArrayList<>();
			list.add(mb);
			for (UserAccount acct : org.getUserAccounts())
				acct.applyGlobalNotifications(list);
		}
		catch (Exception | Error ex)
		{
			Log.warn(LOG_ID, ex);
		}
		return mb;
	}

	/** Creates a board (msg.id empty) or changes one. */
	public static Asset createOrModify(MsgCreateUnit msg)
	{
		boolean creation = msg.id == null || "".equals(msg.id);
		MessageBoard mb;
		if (creation)
		{
			MessageBoardInfo info = new MessageBoardInfo();
			info.save(); // assigns the id
			mb = new MessageBoard(info);
		}
		else
		{
			mb = SolarNetServer.messageboards.get(msg.id);
			if (mb == null)
			{
				Log.warn(LOG_ID, "Got a createOrModify for a non-existent message board (%s)", msg.id);
				return null;
			}
		}
		final MessageBoard board = mb;
		boolean connection_changed = mb.copyInChanges(msg, creation, false, () -> board.unitName = board.unitInfo.name);
		if (creation)
		{
			SolarNetServer.units.put(mb.unitID, mb);
			SolarNetServer.messageboards.put(mb.unitID, mb);
			SolarNetServer.solarnetCollaborator.weCreatedAUnit(mb);
		}
		else
		{
			mb.notifyCollaboratorOfChange();
		}
		if (!creation && connection_changed)
			mb.resetCommunications();
		if (mb.isActive() && SolarNetServer.activeServer)
			mb.start();
		return mb;
	}

	public static int countRunningConnectors()
	{
		return runningConnectors.get();
	}

	// =============================================================================================
	// Asset
	// =============================================================================================

	@Override
	public String getMongoID()
	{
		return unitID;
	}

	@Override
	public int getAssetTypeID()
	{
		return 0;
	}

	@Override
	public String getAssetType()
	{
		return "MessageBoard";
	}

	@Override
	public boolean isConnected()
	{
		MessageBoardCommunicator c = communicator;
		return c != null && c.isConnected();
	}

	@Override
	public void solartrakPosition(GpsPosition p)
	{
		processGpsPosition(p, 1);
	}

	@Override
	public void solartrakBattery(double voltage)
	{
		saveAssetDataChange(d -> { d.batteryVoltage = voltage; d.batteryVoltageTime = System.currentTimeMillis(); });
		processInstantaneousBatteryReading(voltage);
		sendToListeners(l -> l.batteryVoltage(voltage));
	}

	@Override
	public void reloadPersistentData()
	{
		MessageBoardInfo info = SolarNetServer.getMorphiaDS().get(MessageBoardInfo.class, unitInfo.id);
		if (info != null)
		{
			unitInfo = info;
			assetInfo = info;
			unitName = info.name;
		}
		notifyListenersOfUnitChange();
	}

	@Override
	public void setActive(boolean active)
	{
		unitInfo.active = active;
		unitInfo.save();
		if (!active)
			disconnect();
		notifyCollaboratorOfChange();
	}

	@Override
	protected void verifyUnitLocation()
	{
		MessageBoardCommunicator c = communicator;
		if (c != null && c.isConnected())
		{
			try
			{
				c.requestPosition();
			}
			catch (IOException ex)
			{
				warn(ex);
			}
		}
	}

	/** Connects when the unit is active, ours and not connected (no more often than once a minute). */
	@Override
	protected void evaluateConnectionStatus()
	{
		if (!isActive() || isDeleted() || !isMaster())
			return;
		if (!isConnected() && !connecting && System.nanoTime() - lastConnectAttempt > RECONNECT_INTERVAL_NANOS)
			connect(null);
	}

	@Override
	public boolean readyToAnswerQueries()
	{
		return isConnected();
	}

	@Override
	public void waitUntilReadyToAnswerQueries()
	{
		long end = System.currentTimeMillis() + FETCH_WAIT_MILLIS;
		synchronized (replyLock)
		{
			while (!isConnected() && System.currentTimeMillis() < end)
			{
				try
				{
					replyLock.wait(Math.max(1, end - System.currentTimeMillis()));
				}
				catch (InterruptedException ex)
				{
					return;
				}
			}
		}
	}

	@Override
	public void start()
	{
		if (SolarNetServer.activeServer && isActive() && !isDeleted() && isMaster())
			connect(null);
	}

	@Override
	public void keepAlive()
	{
		evaluateConnectionStatus();
		MessageBoardCommunicator c = communicator;
		if (c != null && c.isConnected() && c.sendKeepAlives)
		{
			try
			{
				c.requestConnectionStatus();
			}
			catch (Exception ex)
			{
				warn(ex);
			}
		}
	}

	@Override
	public Runnable getKeepAliveRunnable()
	{
		return this::keepAlive;
	}

	@Override
	public void debug()
	{
		Log.info(LOG_ID, "%s: connected=%b, reason=%s, software=%s, connecting=%b", getLoggingID(), isConnected(), noConnectionReason, softwareVersion, connecting);
		MessageBoardCommunicator c = communicator;
		if (c != null)
			c.debug();
	}

	@Override
	public void requestConfigurationVariable(String name) throws IOException
	{
		MessageBoardCommunicator c = communicator;
		if (c != null)
			c.requestConfigurationVariable(name);
	}

	/** Sends the variable to the unit, which answers with its new value. */
	@Override
	public boolean setConfigurationVariable(String id, String value) throws IOException
	{
		passthrough().sendConfigurationVariable(id, value);
		return true;
	}

	/** Why the server could not connect, when the unit refused its password. */
	@Override
	public String getNoConnectionExplanation()
	{
		if (noConnectionReason == ConnectionProblem.BAD_PASSWORD)
			return "The unit rejected the password provided.";
		return super.getNoConnectionExplanation();
	}

	@Override
	protected boolean isUnitOnSolarnet()
	{
		return "SolarNet".equals(unitInfo.connectionType);
	}

	@Override
	protected int getSecondsSinceLastTrafficFromUnit()
	{
		MessageBoardCommunicator c = communicator;
		if (c == null)
			return -1;
		long t = c.getTimeofLastReceivedTraffic();
		return t <= 0 ? -1 : (int) ((System.currentTimeMillis() - t) / 1000);
	}

	@Override
	protected int getConnectednessRecordConnectionType()
	{
		return 0;
	}

	@Override
	protected void resetCommunications()
	{
		disconnect();
		start();
	}

	@Override
	public boolean canUpgrade()
	{
		MessageBoardCommunicator c = communicator;
		return c != null && c.canUpgradeUnit;
	}

	/** Upgrades a connected unit whose software differs from its target version (at most 3 tries). */
	@Override
	public void checkUnitVersion()
	{
		String target = unitInfo.targetSoftwareVersion;
		String current = softwareVersion;
		if (target == null || current == null || target.equals(current) || unitInfo.targetSoftwareVersionAttempts >= 3 || !isConnected())
			return;
		byte[] upgrade = SolarNetServer.getUpgrade(current, target);
		if (upgrade == null)
		{
			Log.info(LOG_ID, "%s: no upgrade from %s to %s", getLoggingID(), current, target);
			return;
		}
		unitInfo.targetSoftwareVersionAttempts++;
		unitInfo.save();
		try
		{
			Log.info(LOG_ID, "%s: upgrading from %s to %s (attempt %d)", getLoggingID(), current, target, unitInfo.targetSoftwareVersionAttempts);
			communicator.upgradeUnit(upgrade);
		}
		catch (IOException ex)
		{
			warn(ex);
		}
	}

	// =============================================================================================
	// Connection
	// =============================================================================================

	/** Connects to the unit on the connection pool; whenDone runs after the attempt. */
	private void connect(Runnable whenDone)
	{
		synchronized (afterConnectAttempt)
		{
			if (whenDone != null)
				afterConnectAttempt.add(whenDone);
			if (connecting)
				return;
			connecting = true;
			lastConnectAttempt = System.nanoTime();
		}
		SolarNetServer.connectionThreadPool.submit(() -> {
			runningConnectors.incrementAndGet();
			try
			{
				doConnect();
			}
			finally
			{
				runningConnectors.decrementAndGet();
				ArrayList<Runnable> todo;
				synchronized (afterConnectAttempt)
				{
					connecting = false;
					todo = new ArrayList<>(afterConnectAttempt);
					afterConnectAttempt.clear();
				}
				for (Runnable r : todo)
				{
					try
					{
						r.run();
					}
					catch (Exception | Error ex)
					{
						warn(ex);
					}
				}
			}
		});
	}

	private void doConnect()
	{
		if (organization == null)
		{
			noConnectionReason = ConnectionProblem.UNKNOWN;
			return;
		}
		MessageBoardCommunicator c = communicator;
		if (c != null && c.isConnected())
			return;
		try
		{
			if (c != null)
				c.dispose();
			c = SolarNetServer.solarnetCollaborator.getCommunicator(organization, unitInfo.toUnitData(), null);
			if (c == null)
			{
				noConnectionReason = ConnectionProblem.CONNECTION_EXCEPTION;
				saveConnectionTrackingChanges(d -> { d.noConnectionReason = noConnectionReason; d.lastConnectionAttemptTime = System.currentTimeMillis(); });
				return;
			}
			Log.info(LOG_ID, "%s: connecting to %s (%s)", getLoggingID(), unitInfo.address, unitInfo.connectionType);
			c.setLoggingTag(getLoggingID());
			Manager m = new Manager(c);
			c.addListener(m);
			if (c instanceof NtcipCommunicator)
				unitFonts.setCommunicator(c);
			communicator = c;
			manager = m;
			c.connect(this, this);
			c.getInitialData();
			noConnectionReason = ConnectionProblem.NONE;
			saveConnectionTrackingChanges(d -> {
				d.noConnectionReason = ConnectionProblem.NONE;
				d.lastConnectionAttemptTime = System.currentTimeMillis();
				d.lastSuccessfulConnectionTime = System.currentTimeMillis();
			});
			Log.info(LOG_ID, "%s: connected", getLoggingID());
			connectionChanged(true);
		}
		catch (java.net.NoRouteToHostException ex)
		{
			connectFailed(ConnectionProblem.NO_ROUTE_TO_HOST, ex);
		}
		catch (java.net.SocketTimeoutException ex)
		{
			connectFailed(ConnectionProblem.SOCKET_TIMED_OUT, ex);
		}
		catch (java.net.ConnectException ex)
		{
			connectFailed(ConnectionProblem.CONNECTION_REFUSED, ex);
		}
		catch (java.net.SocketException ex)
		{
			connectFailed(ConnectionProblem.SOCKET_EXCEPTION, ex);
		}
		catch (BadPasswordException ex)
		{
			connectFailed(ConnectionProblem.BAD_PASSWORD, ex);
		}
		catch (IOException ex)
		{
			connectFailed(ConnectionProblem.IO_EXCEPTION, ex);
		}
		catch (java.security.GeneralSecurityException ex)
		{
			connectFailed(ConnectionProblem.GENERAL_SECURITY_EXCEPTION, ex);
		}
		catch (Exception | Error ex)
		{
			connectFailed(ConnectionProblem.EXCEPTION, ex);
		}
	}

	private void connectFailed(ConnectionProblem reason, Throwable ex)
	{
		Log.info(LOG_ID, "%s: unable to connect (%s): %s", getLoggingID(), reason, ex.toString());
		noConnectionReason = reason;
		saveConnectionTrackingChanges(d -> { d.noConnectionReason = reason; d.lastConnectionAttemptTime = System.currentTimeMillis(); });
		connectionChanged(false);
	}

	private void connectionChanged(boolean connected)
	{
		synchronized (replyLock)
		{
			replyLock.notifyAll();
		}
		curateLostConnectionRecord(connected, noConnectionReason, getConnectionTrackingData());
		calculateUnitStatus();
		notifyListenersOfConnectionStatus(connected);
	}

	/** Drops the connection to the unit. */
	public void disconnect()
	{
		MessageBoardCommunicator c = communicator;
		Manager m = manager;
		communicator = null;
		manager = null;
		if (c != null)
		{
			try
			{
				if (m != null)
					c.removeListener(m);
				c.disconnect();
				c.dispose();
			}
			catch (Exception | Error ex)
			{
				warn(ex);
			}
			connectionChanged(false);
		}
	}

	/** Drops the connection and connects again at once; whenDone runs after the attempt. */
	public void immediateReconnectRequested(Runnable whenDone)
	{
		if (connecting)
		{
			noConnectionReason = ConnectionProblem.ATTEMPT_IN_PROGRESS;
			if (whenDone != null)
				whenDone.run();
			return;
		}
		disconnect();
		lastConnectAttempt = System.nanoTime() - 2 * RECONNECT_INTERVAL_NANOS;
		connect(whenDone);
	}

	/**
	 * While our organization moves to another server of the pool, the unit is reached through that
	 * server; whenDone runs once connected (or failed).
	 */
	public void connectViaCollaboratingServer(ServerPoolServer server, Object unused, Runnable whenDone)
	{
		disconnect();
		try
		{
			MessageBoardCommunicator c = SolarNetServer.solarnetCollaborator.getIndirectCommunicator(server, unitInfo.toUnitData(), null);
			if (c != null)
			{
				Manager m = new Manager(c);
				c.addListener(m);
				communicator = c;
				manager = m;
				c.connect(this, this);
				connectionChanged(c.isConnected());
			}
		}
		catch (Exception | Error ex)
		{
			connectFailed(ConnectionProblem.EXCEPTION, ex);
		}
		finally
		{
			if (whenDone != null)
				whenDone.run();
		}
	}

	// PasswordFetcher: the stored password first, then the other known ones.
	@Override
	public boolean requireUniqueID()
	{
		return false;
	}

	@Override
	public String getPassword(String uniqueID)
	{
		return unitInfo.password;
	}

	@Override
	public String recheckPassword(String uniqueID, String oldPassword)
	{
		List<String> known = unitInfo.possiblePasswords;
		int i = oldPassword == null ? -1 : known.indexOf(oldPassword);
		if (i + 1 < known.size())
			return known.get(i + 1);
		noConnectionReason = ConnectionProblem.BAD_PASSWORD;
		return null;
	}

	@Override
	public void passwordWorked(String password)
	{
		if (password != null && !password.equals(unitInfo.password))
		{
			unitInfo.password = password;
			unitInfo.save();
		}
	}

	// NetworkConnectClient
	@Override
	public void showConnectingStatus(String statusText)
	{
		trace("connecting: %s", statusText);
	}

	// =============================================================================================
	// Requests to the unit
	// =============================================================================================

	private interface Request
	{
		void send(MessageBoardCommunicator c) throws Exception;
	}

	/** Sends a request to the unit if connected; false otherwise. */
	private boolean request(Request r)
	{
		MessageBoardCommunicator c = communicator;
		if (c == null || !c.isConnected())
			return false;
		try
		{
			r.send(c);
			return true;
		}
		catch (Exception ex)
		{
			warn(ex);
			return false;
		}
	}

	private interface Cached<T>
	{
		T get();
	}

	/** The cached value; when missing and fetch is set, requests it and waits for the reply. */
	private <T> T fetch(Cached<T> cached, Request r, boolean fetch)
	{
		T v = cached.get();
		if (v != null || !fetch)
			return v;
		if (!request(r))
			return null;
		long end = System.currentTimeMillis() + FETCH_WAIT_MILLIS;
		synchronized (replyLock)
		{
			while ((v = cached.get()) == null && System.currentTimeMillis() < end)
			{
				try
				{
					replyLock.wait(Math.max(1, end - System.currentTimeMillis()));
				}
				catch (InterruptedException ex)
				{
					break;
				}
			}
		}
		return v;
	}

	private void replied()
	{
		synchronized (replyLock)
		{
			replyLock.notifyAll();
		}
	}

	/** Asks the unit for a fresh reading; only when it cannot be asked, the last one goes to the listeners. */
	@Override
	public void requestBatteryVoltage()
	{
		if (!request(c -> c.requestBatteryVoltage()))
			super.requestBatteryVoltage();
	}

	public void requestCurrentlyPlaying(int board)       { request(c -> c.requestCurrentlyDisplayingMessage(board)); }
	public void requestOverrideMessage(int board)        { request(c -> c.requestOverrideMessage(board)); }
	public void requestLibraryList(String library)       { request(c -> c.requestLibraryList(library)); }
	public void requestListOfLibraries()                 { request(c -> c.requestListOfLibraries()); }
	public void requestFontList()                        { request(c -> c.requestFontList(0)); }
	public void requestFontsDigest()                     { request(c -> c.requestFontsDigest()); }
	public void requestPhotocellLimits()                 { request(c -> c.requestPhotocellLimits()); }
	public void requestPhotocellValue()                  { request(c -> c.requestPhotocellLevel()); }
	public void requestTemperature()                     { request(c -> c.requestTemperature()); }
	public void requestUptime()                          { request(c -> c.requestUptime()); }
	public void requestRuntime()                         { request(c -> c.requestRuntime()); }
	public void requestLifetimeRuntime()                 { request(c -> c.requestLifetimeRuntime()); }
	public void requestUnitTime()                        { request(c -> c.requestCurrentTime()); }
	public void requestFlashingBeacons()                 { request(c -> c.requestFlashingBeaconsStatus(0)); }
	public void requestMessageBoardType()                { request(c -> c.requestMessageBoardType()); }
	public void requestCharacterCells()                  { request(c -> c.requestCharacterCells()); }
	public void requestDefaultMULTIFontNumber()          { request(c -> c.requestMULTIFont()); }
	public void requestRadarBinaryData(boolean delete)   { request(c -> c.requestRadarBinaryData(delete)); }
	public void requestSensorLogs(long since)            { request(c -> c.requestSensorLogs(since)); }

	public void requestEnergyReport(boolean v1, boolean i1, boolean v2, boolean i2, int start, int end)
	{
		request(c -> c.requestEnergyReport(v1, i1, v2, i2, start, end));
	}

	public void sendDisplayDriverPacket(int board, SetTestModePacket p) throws IOException
	{
		passthrough().sendDisplayDriverPacket(board, p);
	}

	public void sendDisplayDriverPacket(int board, TestModulePacket p) throws IOException
	{
		passthrough().sendDisplayDriverPacket(board, p);
	}

	public void sendInformationDaemonPacket(InfoDebugLogPacket p) throws IOException
	{
		passthrough().sendInfoPacket(p);
	}

	/**
	 * The communicator for packets of the display-driver and info protocols that clients address
	 * to the unit as they are; the caller gets an error instead of a silent drop when the unit is
	 * not connected.
	 */
	private MessageBoardCommunicator passthrough() throws IOException
	{
		MessageBoardCommunicator c = communicator;
		if (c == null || !c.isConnected())
			throw new IOException(getLoggingID() + " is not connected");
		return c;
	}

	// =============================================================================================
	// Messages, libraries and schedules
	// =============================================================================================

	public Sequence getCurrentlyPlaying(int board, boolean fetch)
	{
		if (board < 0 || board >= MAX_BOARDS)
			return null;
		return fetch(() -> currentlyPlaying[board], c -> c.requestCurrentlyDisplayingMessage(board), fetch);
	}

	public String getOverrideMessage(int board, boolean fetch)
	{
		if (board < 0 || board >= MAX_BOARDS)
			return null;
		return fetch(() -> overrideMessages[board], c -> c.requestOverrideMessage(board), fetch);
	}

	public String getDefaultMessageTitle(int board)
	{
		return board < 0 || board >= MAX_BOARDS ? null : defaultMessages[board];
	}

	/** A message of one of the unit's libraries ("" or null: the working library). */
	public Sequence getMessage(String library, String name) throws IOException
	{
		String lib = library == null ? "" : library;
		Sequence s = messages.get(lib + "\u0000" + name);
		if (s != null)
			return s;
		MessageBoardCommunicator c = communicator;
		if (c != null)
		{
			s = c.getMessage(lib, name);
			if (s != null)
				return s;
		}
		if (c == null || !c.isConnected())
			throw new IOException("The unit is not connected.");
		return fetch(() -> messages.get(lib + "\u0000" + name), cc -> cc.requestMessage(lib, name), true);
	}

	/** Stores the message on the unit; throws when the unit is not connected or does not take it (with the unit's reason). */
	public void putMessage(String library, Sequence message) throws IOException
	{
		String lib = library == null ? "" : library;
		try
		{
			passthrough().putMessage(lib, message);
		}
		catch (IOException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new IOException(ex.getMessage(), ex);
		}
		messages.put(lib + "\u0000" + message.getTitle(), message);
	}

	public void deleteMessage(String library, String name)
	{
		String lib = library == null ? "" : library;
		if (request(c -> c.deleteMessage(lib, name)))
			messages.remove(lib + "\u0000" + name);
	}

	public String[] getListOfLibraries()
	{
		return fetch(() -> listOfLibraries, c -> c.requestListOfLibraries(), true);
	}

	/**
	 * Makes the message the default of one display. Throws when the unit is not connected or does
	 * not take the message ("Message not activated." and the unit's reason).
	 */
	public void setDefaultMessage(int board, Sequence message, boolean fromScenario) throws IOException
	{
		activate(c -> c.setDefaultMessage(board, message));
		if (message != null && board >= 0 && board < MAX_BOARDS)
			defaultMessages[board] = message.getTitle();
	}

	/** Shows the message over the schedule (null: ends the override); throws like setDefaultMessage. */
	public void setOverrideMessage(int board, Sequence message) throws IOException
	{
		activate(c -> c.setOverrideMessage(board, message));
		if (board >= 0 && board < MAX_BOARDS)
			overrideMessages[board] = message != null ? message.getTitle() : null;
	}

	private void activate(Request r) throws IOException
	{
		MessageBoardCommunicator c = communicator;
		if (c == null || !c.isConnected())
			throw new IOException("Message not activated. The unit is not connected.");
		try
		{
			r.send(c);
		}
		catch (IOException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new IOException("Message not activated. " + ex.getMessage(), ex);
		}
	}

	public Schedule[] getScheduleList(int board)
	{
		synchronized (schedules)
		{
			ArrayList<Schedule> l = schedules.get(board);
			if (l != null)
				return l.toArray(new Schedule[0]);
		}
		request(c -> c.requestScheduleList(board));
		return new Schedule[0];
	}

	public void insertSchedule(int board, Schedule s)
	{
		request(c -> c.insertSchedule(board, s));
	}

	public void cancelSchedule(int board, Schedule s)
	{
		request(c -> c.removeSchedule(board, s));
	}

	public int[] getMessageSlotPreferences()
	{
		return unitInfo.userMsgSlotPrefs;
	}

	public void setMessageSlotPreferences(int[] slots)
	{
		unitInfo.userMsgSlotPrefs = slots;
		unitInfo.save();
		notifyCollaboratorOfChange();
	}

	// =============================================================================================
	// Fonts
	// =============================================================================================

	/** A font of the unit by name, fetched from the unit (and then kept) when not known yet. */
	@Override
	public DisplayFont getFont(String name)
	{
		DisplayFont f = fonts.get(name);
		if (f != null)
			return f;
		FontDescriptionBlock[] d = getFontsDescription(false);
		if (d != null)
		{
			for (FontDescriptionBlock b : d)
			{
				if (name.equals(b.fontName))
					return fetch(() -> fonts.get(name), c -> c.requestFont(b), true);
			}
		}
		return null;
	}

	/** The unit's current description of its fonts (its NTCIP fonts when ntcip is set), asked for now. */
	public FontDescriptionBlock[] getFontsDescription(boolean ntcip)
	{
		fontsDescription = null;
		InfoFontsDescriptionPacket d = fetch(() -> fontsDescription, c -> c.requestFontsDescription(ntcip), true);
		return d == null ? null : d.getDescriptions();
	}

	public void setCurrentFontSet(String fontSet)
	{
		request(c -> c.setFontList(fontSet));
	}

	@Override
	public String[] getFontList()
	{
		return fetch(() -> fontList, c -> c.requestFontList(0), true);
	}

	/** The font of that name among the fonts that ship with the project. */
	@Override
	public DisplayFont getSolartechFont(String size)
	{
		return new LocalDisplayFontManager().getFont(size);
	}

	/** The unit's fonts; asked for while not all of them came. */
	@Override
	public DisplayFontManager getUnitDisplayFontManager()
	{
		if (!unitFonts.isReady())
			unitFonts.prefetchFonts();
		return unitFonts;
	}

	@Override
	public Set<String> getSupportedMultiTags()
	{
		MessageBoardCommunicator c = communicator;
		return c instanceof NtcipCommunicator ? ((NtcipCommunicator) c).getDefaultSupportedMultiTags() : null;
	}

	// =============================================================================================
	// Unit settings and status
	// =============================================================================================

	public int getSignPanelCount()
	{
		int n = 0;
		for (SignPanelDescription d : unitInfo.signPanelDescriptions)
			if (d != null && d.boardWidth > 0)
				n++;
		return n;
	}

	/**
	 * The size and timing of one display board of the unit, as the unit reported it. While it has
	 * not, the unit is asked, and its answer goes to the listeners.
	 */
	@Override
	public com.seltanex.util.SignPanelDescription getSignPanelDescription(int board)
	{
		SignPanelDescription[] d = unitInfo.signPanelDescriptions;
		if (board < 0 || board >= d.length || d[board] == null)
			return null;
		com.seltanex.util.SignPanelDescription r = new com.seltanex.util.SignPanelDescription();
		r.boardWidth = d[board].boardWidth;
		r.boardHeight = d[board].boardHeight;
		r.frameDelay = d[board].frameDelay;
		r.bitsPerPixel = d[board].bitsPerPixel;
		r.bitsPerColor = d[board].bitsPerColor;
		if (r.boardWidth == -1)
			request(c -> c.requestDisplayParameters());
		return r;
	}

	/** The operational status the unit last reported for one display board (0 if none yet). */
	public int getOperationalStatus(int board)
	{
		Integer s = board >= 0 && board < MAX_BOARDS ? operationalStatus[board] : null;
		return s == null ? 0 : s;
	}

	public long getUptime(boolean fetch)
	{
		Long v = fetch(() -> uptime >= 0 ? uptime : null, c -> c.requestUptime(), fetch);
		return v == null ? -1 : v;
	}

	public long getRuntime(boolean fetch)
	{
		Long v = fetch(() -> runtime >= 0 ? runtime : null, c -> c.requestRuntime(), fetch);
		return v == null ? -1 : v;
	}

	/** The unit's clock now, from its last report; -1 if it never reported. */
	public long getUnitTime()
	{
		return unitTime < 0 ? -1 : unitTime + (System.currentTimeMillis() - unitTimeReceived);
	}

	/** Asks the unit for its clock and waits for the answer: the unit's clock now, or -1. */
	public long fetchUnitTime()
	{
		long asked = System.currentTimeMillis();
		Long v = fetch(() -> unitTime >= 0 && unitTimeReceived >= asked ? getUnitTime() : null, c -> c.requestCurrentTime(), true);
		return v == null ? -1 : v;
	}

	public TimeZone getTimeZone()
	{
		return timeZone;
	}

	public void setTime(long time, TimeZone zone)
	{
		request(c -> c.setTime(time, zone));
	}

	public boolean getFlashingBeaconsOn(boolean fetch)
	{
		Boolean b = fetch(() -> flashingBeaconsOn, c -> c.requestFlashingBeaconsStatus(0), fetch);
		return b != null && b;
	}

	/** Switches the flashing beacons ("on", "off" or "auto"); whenDone runs afterwards. */
	public void setFlashingBeacons(String state, Runnable whenDone)
	{
		try
		{
			request(c -> {
				c.sendConfigurationVariable("Flashing Beacons Control", state);
				if ("on".equals(state) || "off".equals(state))
					c.sendConfigurationVariable("Flashing Beacons", state);
			});
			flashingBeaconsOn = "on".equals(state) ? Boolean.TRUE : ("off".equals(state) ? Boolean.FALSE : null);
		}
		finally
		{
			if (whenDone != null)
				whenDone.run();
		}
	}

	public boolean isNtcipInControl(boolean fetch)
	{
		Boolean b = fetch(() -> ntcipInControl, c -> c.requestNtcipStatus(), fetch);
		return b != null && b;
	}

	public boolean isNtcipUnit()
	{
		return unitInfo.connectionType != null && unitInfo.connectionType.matches("ntcip");
	}

	public boolean isSolartechUnit()
	{
		return !isNtcipUnit();
	}

	public boolean usesSolarComm()
	{
		return unitInfo.solarcommID != null && !unitInfo.solarcommID.isEmpty();
	}

	/** A short text of the unit's SolarComm connection state for the client. */
	public String checkSolarCommStatus()
	{
		if (!usesSolarComm())
			return "not a SolarComm unit";
		ConnectionTrackingData d = getConnectionTrackingData();
		if (d == null)
			return "unknown";
		return (d.solarcommConnectionStatus ? "connected" : "not connected") + (d.solarcommConnectionStatusTime > 0 ? String.format(" (since %tc)", d.solarcommConnectionStatusTime) : "");
	}

	public void rebootUnit() throws IOException
	{
		MessageBoardCommunicator c = communicator;
		if (c == null)
			throw new IOException("not connected");
		c.rebootUnit();
	}

	public InfoFileManagementPacket fileManagement(InfoFileManagementPacket p) throws IOException
	{
		MessageBoardCommunicator c = communicator;
		if (c == null)
			throw new IOException("not connected");
		return c.manageFile(p);
	}

	/** Runs the command on the unit; its answer carries the result as its parameter. */
	public InfoCommandPacket command(InfoCommandPacket p) throws IOException
	{
		return passthrough().command(p);
	}

	public void setCommunicationsPassphrase(String passphrase)
	{
		request(c -> c.setCommunicationPassword(passphrase.getBytes("UTF-8")));
	}

	/** The unit applies the limits it gets in the info packet. */
	public void setLegacyPhotocellLimits(int min, int max)
	{
		request(c -> c.sendInfoPacket(new InfoSetPhotocellLimitsPacket(min, max)));
	}

	/** The orientation can only be set with the info packet, passed on as it is. */
	public void setSolarPanelOrientation(InfoSetSolarPanelOrientationPacket p)
	{
		request(c -> c.sendInfoPacket(p));
	}

	public PixelFailureReportPacket getPixelFailureReport(boolean fetch)
	{
		return fetch(() -> pixelFailureReport, c -> c.requestPixelFailureReport(), fetch);
	}

	public InfoEmsDataLogPacket getEnergyReport(boolean v1, boolean i1, boolean v2, boolean i2, int start, int end)
	{
		energyReport = null;
		return fetch(() -> energyReport, c -> c.requestEnergyReport(v1, i1, v2, i2, start, end), true);
	}

	public ArrayList<EventsPacket> getAvailableSources()
	{
		synchronized (availableSources)
		{
			if (availableSources.isEmpty())
				request(c -> c.requestSources());
			return new ArrayList<>(availableSources);
		}
	}

	/** The sensor log points received from the unit at or after the date. */
	public SensorLogDataPoint[] getCachedSensorLogs(long since)
	{
		synchronized (sensorLogCache)
		{
			ArrayList<SensorLogDataPoint> r = new ArrayList<>();
			for (SensorLogDataPoint p : sensorLogCache)
				if (p.date >= since)
					r.add(p);
			return r.toArray(new SensorLogDataPoint[0]);
		}
	}

	// =============================================================================================
	// SmartZone
	// =============================================================================================

	public boolean isSmartZoneSensor()
	{
		return unitInfo.smartzoneSensor;
	}

	public void setSmartZoneSensor(boolean b)
	{
		if (unitInfo.smartzoneSensor != b)
		{
			unitInfo.smartzoneSensor = b;
			unitInfo.save();
			notifyCollaboratorOfChange();
		}
	}

	/** A doppler radar reading of this unit arrived within the last 15 minutes. */
	public boolean hasActiveDopplerRadar()
	{
		TransientDopplerRadarReading r = TransientDopplerRadarReading.getMostRecentReading(unitID);
		return r != null && System.currentTimeMillis() - r.date < 15 * 60 * 1000;
	}

	/** A sidefire radar reading of this unit arrived within the last 15 minutes. */
	public boolean hasActiveSidefireRadar()
	{
		TransientSidefireRadarReading r = TransientSidefireRadarReading.getMostRecentReading(unitID);
		return r != null && System.currentTimeMillis() - r.date < 15 * 60 * 1000;
	}

	private MsgItsDataSources.ItsSensor describeSensor(int type, String suffix)
	{
		MsgItsDataSources.ItsSensor s = new MsgItsDataSources.ItsSensor();
		s.id = unitID;
		s.type = type;
		s.name = unitName + suffix;
		s.description = unitInfo.description == null ? "" : unitInfo.description;
		GpsPosition p = getPosition();
		if (p == null || p.lockQuality == 0)
		{
			s.latitude = -2290;
			s.longitude = -2290;
		}
		else
		{
			s.latitude = p.lat;
			s.longitude = p.lon;
		}
		s.sourcesProvided = new ArrayList<>();
		return s;
	}

	private static MsgItsDataSources.ItsSource source(MsgItsDataSources.ItsSensor s, int readingType, String name, int lane)
	{
		MsgItsDataSources.ItsSource src = new MsgItsDataSources.ItsSource();
		src.readingType = readingType;
		src.sensorType = s.type;
		src.description = s.description;
		src.name = s.name + " " + name;
		src.lane = lane;
		src.id = s.id;
		src.latitude = s.latitude;
		src.longitude = s.longitude;
		return src;
	}

	/**
	 * The radar of this board as a SmartZone sensor: type 0 (doppler) gives speed and count
	 * sources; type 1 (sidefire) gives speed, volume, gap and class counts for each lane (the given
	 * lanes, or those seen in its readings).
	 */
	public MsgItsDataSources.ItsSensor getSmartzoneRadarSensorDescription(int type, ArrayList<Integer> lanes)
	{
		MsgItsDataSources.ItsSensor s = describeSensor(type, type == 0 ? " Radar" : " Sidefire Radar");
		if (type == 0)
		{
			s.sourcesProvided.add(source(s, MsgItsDataSources.ItsSource.RADAR, "Average Speed", 0));
			s.sourcesProvided.add(source(s, MsgItsDataSources.ItsSource.RADAR_BOTTOM_QUARTILE, "Bottom Quartile Speed", 0));
			s.sourcesProvided.add(source(s, MsgItsDataSources.ItsSource.RADAR_TOP_QUARTILE, "Top Quartile Speed", 0));
			s.sourcesProvided.add(source(s, MsgItsDataSources.ItsSource.RADAR_COUNT, "Vehicle Count", 0));
		}
		else if (type == 1)
		{
			List<Integer> l = lanes != null && !lanes.isEmpty() ? lanes : TransientSidefireRadarReading.getAvailableLanes(unitID);
			for (int lane : l)
			{
				s.sourcesProvided.add(source(s, MsgItsDataSources.ItsSource.RADAR, "Average Speed - Lane " + lane, lane));
				s.sourcesProvided.add(source(s, MsgItsDataSources.ItsSource.RADAR_VOLUME, "Volume - Lane " + lane, lane));
				s.sourcesProvided.add(source(s, MsgItsDataSources.ItsSource.RADAR_GAP, "Gap - Lane " + lane, lane));
				s.sourcesProvided.add(source(s, MsgItsDataSources.ItsSource.RADAR_COUNT_CLASS1, "Class 1 Count - Lane " + lane, lane));
				s.sourcesProvided.add(source(s, MsgItsDataSources.ItsSource.RADAR_COUNT_CLASS2, "Class 2 Count - Lane " + lane, lane));
				s.sourcesProvided.add(source(s, MsgItsDataSources.ItsSource.RADAR_COUNT_CLASS3, "Class 3 Count - Lane " + lane, lane));
				s.sourcesProvided.add(source(s, MsgItsDataSources.ItsSource.RADAR_COUNT_CLASS4, "Class 4 Count - Lane " + lane, lane));
			}
		}
		return s;
	}

	/** The board's thermometer as a SmartZone sensor. */
	public MsgItsDataSources.ItsSensor getSmartzoneTemperatureSensorDescription()
	{
		MsgItsDataSources.ItsSensor s = describeSensor(MsgItsDataSources.ItsSensor.THERMOMETER, " Temperature");
		s.sourcesProvided.add(source(s, MsgItsDataSources.ItsSource.THERMOMETER, "Temperature", 0));
		return s;
	}

	// =============================================================================================
	// Connectionless protocol
	// =============================================================================================

	/** Switches the board to the UDP connectionless protocol with fresh keys for the network ID. */
	public void setUnitUpForConnectionlessProtocol(String networkID)
	{
		java.security.SecureRandom r = new java.security.SecureRandom();
		byte[] key = new byte[16], iv = new byte[16], sign = new byte[32];
		r.nextBytes(key);
		r.nextBytes(iv);
		r.nextBytes(sign);
		boolean sent = request(c -> {
			c.sendConfigurationVariable("Connectionless Network ID", networkID);
			c.sendConfigurationVariable("Connectionless Key", java.util.Base64.getEncoder().encodeToString(key));
			c.sendConfigurationVariable("Connectionless IV", java.util.Base64.getEncoder().encodeToString(iv));
			c.sendConfigurationVariable("Connectionless Signing Key", java.util.Base64.getEncoder().encodeToString(sign));
		});
		if (!sent)
		{
			Log.warn(LOG_ID, "%s: not connected; the connectionless protocol is not set up", getLoggingID());
			return;
		}
		unitInfo.useConnectionlessProtocol = true;
		unitInfo.connectionlessKey = key;
		unitInfo.connectionlessIV = iv;
		unitInfo.connectionlessSigningKey = sign;
		unitInfo.save();
		notifyCollaboratorOfChange();
	}

	public void tearDownUnitFromConnectionlessProtocol(String networkID)
	{
		request(c -> c.sendConfigurationVariable("Connectionless Network ID", ""));
		unitInfo.useConnectionlessProtocol = false;
		unitInfo.connectionlessKey = null;
		unitInfo.connectionlessIV = null;
		unitInfo.connectionlessSigningKey = null;
		unitInfo.save();
		notifyCollaboratorOfChange();
	}

	// =============================================================================================
	// What the unit reports (through its communicator)
	// =============================================================================================

	private final class Manager extends MessageBoardManager
	{
		Manager(MessageBoardCommunicator c)
		{
			super(c, false);
		}

		@Override
		public void connectionChanged(boolean connected)
		{
			if (!connected)
				noConnectionReason = ConnectionProblem.CONNECTION_DROPPED;
			MessageBoard.this.connectionChanged(connected);
		}

		@Override
		public void message(String library, Sequence message)
		{
			messages.put((library == null ? "" : library) + "\u0000" + message.getTitle(), message);
			replied();
			sendToListeners(l -> l.message(library, message));
		}

		@Override
		public void messageDeleted(String library, String name)
		{
			messages.remove((library == null ? "" : library) + "\u0000" + name);
			sendToListeners(l -> l.messageDeleted(library, name));
		}

		@Override
		public void nowPlaying(int board, Sequence message)
		{
			if (board >= 0 && board < MAX_BOARDS)
				currentlyPlaying[board] = message;
			replied();
			if (message != null && isMaster())
				UnitMessageDisplayRecord.recordDisplayingMessage(unitInfo.id, board, message);
			sendToListeners(l -> l.nowPlaying(board, message));
		}

		@Override
		public void overrideMessage(int board, String message)
		{
			if (board >= 0 && board < MAX_BOARDS)
				overrideMessages[board] = message;
			replied();
			sendToListeners(l -> l.overrideMessage(board, message));
		}

		@Override
		public void defaultMessage(int board, String message)
		{
			if (board >= 0 && board < MAX_BOARDS)
				defaultMessages[board] = message;
			sendToListeners(l -> l.defaultMessage(board, message));
		}

		@Override
		public void operationStatus(int board, int status)
		{
			if (board >= 0 && board < MAX_BOARDS)
				operationalStatus[board] = status;
			sendToListeners(l -> l.operationalStatus(board, status));
		}

		@Override
		public void batteryVoltage(double v)
		{
			solartrakBattery(v);
		}

		@Override
		public void position(GpsPosition position)
		{
			processGpsPosition(position, 0);
			sendToListeners(l -> l.position(position));
		}

		@Override
		public void temperature(double tempF)
		{
			sendToListeners(l -> l.temperature(tempF));
		}

		@Override
		public void uptime(long millis)
		{
			uptime = millis;
			replied();
			sendToListeners(l -> l.uptime(millis));
		}

		@Override
		public void runtime(long millis)
		{
			runtime = millis;
			replied();
			sendToListeners(l -> l.runtime(millis));
		}

		@Override
		public void lifetimeRuntime(long millis)
		{
			lifetimeRuntime = millis;
			sendToListeners(l -> l.lifetimeRuntime(millis));
		}

		@Override
		public void currentTime(long millis, TimeZone tz)
		{
			unitTime = millis;
			unitTimeReceived = System.currentTimeMillis();
			if (tz != null)
				timeZone = tz;
			replied();
		}

		@Override
		public void photocellReading(int value)
		{
			sendToListeners(l -> l.photocellReading(value));
		}

		@Override
		public void photocellLimits(int low, int high)
		{
			sendToListeners(l -> l.photocellLimits(low, high));
		}

		@Override
		public void flashingBeaconsOn(boolean on)
		{
			flashingBeaconsOn = on;
			replied();
			sendToListeners(l -> l.flashingBeacons(on));
		}

		@Override
		public void ntcipStatus(boolean on)
		{
			ntcipInControl = on;
			replied();
		}

		@Override
		public void signDescription(int board, int width, int height, int frameDelay, int bitsPerPixel, int bitsPerColor)
		{
			SignPanelDescription[] d = unitInfo.signPanelDescriptions;
			if (board < 0 || board >= d.length)
				return;
			SignPanelDescription n = new SignPanelDescription();
			n.boardWidth = width;
			n.boardHeight = height;
			n.frameDelay = frameDelay;
			n.bitsPerPixel = bitsPerPixel;
			n.bitsPerColor = bitsPerColor;
			if (!n.equals(d[board]))
			{
				d[board] = n;
				unitInfo.save();
			}
			sendToListeners(l -> l.signDescription(n, board));
		}

		@Override
		public void configurationVariable(String variable, String value)
		{
			sendToListeners(l -> l.configurationNotification(variable, value));
		}

		@Override
		public void libraryList(String library, String[] names)
		{
			libraryLists.put(library == null ? "" : library, names);
			sendToListeners(l -> l.libraryList(library, names));
		}

		@Override
		public void listOfLibraries(String[] names)
		{
			listOfLibraries = names;
			replied();
			sendToListeners(l -> l.listOfLibraries(new ArrayList<>(Arrays.asList(names))));
		}

		@Override
		public void fontList(String[] list)
		{
			fontList = list;
			sendToListeners(l -> l.fontList(new ArrayList<>(Arrays.asList(list))));
		}

		@Override
		public void fontsDigest(byte[] digest)
		{
			sendToListeners(l -> l.fontsDiget(digest));
		}

		@Override
		public void fontsDescription(InfoFontsDescriptionPacket desc)
		{
			fontsDescription = desc;
			replied();
		}

		@Override
		public void font(DisplayFont font)
		{
			// The server's font archive keeps every font a unit sent, by its MD5, for the clients
			// (MsgFont) and the library descriptions; whoever waits for the font finds it there.
			if (font.md5 != null && SolarNetServer.fontArchive != null)
			{
				try
				{
					SolarNetServer.fontArchive.insertFont(font.md5, font);
				}
				catch (Exception | Error ex)
				{
					warn(ex);
				}
			}
			fonts.put(font.name, font);
			replied();
		}

		@Override
		public void pixelFailureReport(PixelFailureReportPacket report)
		{
			pixelFailureReport = report;
			replied();
			sendToListeners(l -> l.pixelFailureReport(report));
		}

		@Override
		public void energyReport(InfoEmsDataLogPacket report)
		{
			energyReport = report;
			replied();
			sendToListeners(l -> l.energyReport(report));
		}

		/** Kept (newer points only) for getCachedSensorLogs, and passed on. */
		@Override
		public void sensorLogs(InfoSensorLogPacket report)
		{
			synchronized (sensorLogCache)
			{
				long last = sensorLogCache.isEmpty() ? Long.MIN_VALUE : sensorLogCache.get(sensorLogCache.size() - 1).date;
				for (SensorLogDataPoint p : report.data)
					if (p.date > last)
						sensorLogCache.add(p);
			}
			sendToListeners(l -> l.sensorLogs(report));
		}

		@Override
		public void schedule(int board, Schedule schedule)
		{
			synchronized (schedules)
			{
				schedules.computeIfAbsent(board, b -> new ArrayList<>()).add(schedule);
			}
			sendToListeners(l -> l.scheduleAdded(board, schedule));
		}

		@Override
		public void scheduleCanceled(int board, Schedule schedule)
		{
			synchronized (schedules)
			{
				ArrayList<Schedule> l = schedules.get(board);
				if (l != null)
					l.remove(schedule);
			}
			sendToListeners(l -> l.scheduleRemoved(board, schedule));
		}

		@Override
		public void debugLogs(InfoDebugLogPacket packet)
		{
			sendToListeners(l -> l.debugLogs(packet));
		}

		@Override
		public void radarBinary(InfoRadarBinaryPacket packet)
		{
			sendToListeners(l -> l.radarBinary(packet));
		}

		@Override
		public void sourceDescription(EventsEventDescriptionPacket p)
		{
			addSource(p);
		}

		@Override
		public void sourceDescription(EventsTextSourceInformationPacket p)
		{
			addSource(p);
		}

		@Override
		public void sourceDescription(EventsGraphicsSourceInformationPacket p)
		{
			addSource(p);
		}

		private void addSource(EventsPacket p)
		{
			synchronized (availableSources)
			{
				availableSources.add(p);
			}
			sendToListeners(l -> l.sourceDescription(p));
		}

		@Override
		public void softwareVersion(String version)
		{
			softwareVersion = version;
			if (version != null && !version.equals(unitInfo.softwareVersion))
			{
				unitInfo.softwareVersion = version;
				if (version.equals(unitInfo.targetSoftwareVersion))
					unitInfo.targetSoftwareVersionAttempts = 0;
				unitInfo.save();
			}
		}

		@Override
		public void messageBoardType(String type)
		{
			if (type != null && !type.equals(unitInfo.messageBoardType))
			{
				unitInfo.messageBoardType = type;
				unitInfo.save();
			}
			sendToListeners(l -> l.messageBoardType(type));
		}

		@Override
		public void defaultNTCIPMultiFont(int fontId)
		{
			sendToListeners(l -> l.defaultNTCIPMultiFont(fontId));
		}

		@Override
		public void passthroughInfoProtocolPacket(InfoPacket packet)
		{
			sendToListeners(l -> l.passthroughInfoProtocolPacket(packet));
		}
	}
}
