package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import org.mindrot.jbcrypt.BCrypt;
import com.seltanex.info.Log;
import com.seltanex.its.ExecutionRecord;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.VpnConnectionManager;
import com.seltanex.net.VpnPiercerOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.Checkpoint;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.WaitLock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Transient;
import org.mongodb.morphia.query.Query;

/**
 * A customer organization: its settings are stored in the database; at run time it also holds its
 * units, its user accounts, its message library, the server of the pool that is assigned to it
 * and the latest SmartZone status.
 */
@Entity(value = "organizations", noClassnameStored = true)
public class Organization implements VpnPiercerOrganization
{
	private static final String LOG_ID = "ORGANIZATION";

	public static final Organization[] NULL_ARRAY = new Organization[0];

	@Id
	public ObjectId id;

	public String name;

	/** The standardized name, used to find an organization whatever the spelling of its name. */
	@Indexed
	public String normalizedName;

	public String comment;

	public boolean enabled = true;

	/** May run in Enterprise mode. */
	public boolean enterprise;

	/** May run NTCIP units. */
	public boolean ntcipEnabled;

	public boolean arrowboardsAreControllable = true;

	/** The ID of the master organization. Equal to the own ID (or null) for a master organization. */
	public String masterOrganization;

	public boolean smartzoneEnabled;

	public boolean isSmartZoneDemo;

	public boolean isSmartZoneDemoActive;

	public long smartZoneDemoExpiration;

	public String smartzonePlan;

	/** The organization's default message library. */
	public ObjectId libraryID;

	// Settings (MsgOrganizationSettings)
	public boolean automaticUpgrades;
	public boolean automaticPasswords;
	public int timeout = -1;
	@Embedded
	public ContactInfo contactInfo;
	public String apiKey = "";

	// The VPN piercer the organization's units are reached through.
	public String vpnGatewayHost;
	public int vpnGatewayPort;
	public String vpnGatewayHost2;
	public int vpnGatewayPort2;
	public byte[] vpnGatewayKey;

	@Transient
	public volatile SolarNetLibrary library;

	/** The server of the pool that runs this organization's units; null when unassigned. */
	@Transient
	public volatile ServerPoolServer assignedServer;

	/** Set when the assigned server is this server. */
	@Transient
	public volatile boolean weAreTheAuthoritativeServer;

	/** Set while this server hands the organization over to another server. */
	@Transient
	public volatile Checkpoint departureCheckpoint;

	@Transient
	public final ConcurrentHashMap<String, Asset> units = new ConcurrentHashMap<>();
	@Transient
	public final ConcurrentHashMap<String, MessageBoard> messageBoards = new ConcurrentHashMap<>();
	@Transient
	public final ConcurrentHashMap<String, SolarCommSensor> solarCommSensors = new ConcurrentHashMap<>();

	@Transient
	private final ConcurrentHashMap<String, UserAccount> users = new ConcurrentHashMap<>();

	@Transient
	private final IdentityHashMap<ClientConnection, Boolean> listeners = new IdentityHashMap<>();

	@Transient
	private final HashMap<ObjectId, SolarNetLibrary> libraries = new HashMap<>();

	@Transient
	private volatile ExecutionRecord mostRecentExecutionRecord;

	@Transient
	private transient VpnConnectionManager connectionManager;

	@Transient
	private static volatile Map<String, SmartZoneCustomerPlan> cachedPlans = null;

	public Organization() {}

	// ----------------------------------------------------------------------------------------
	// Names
	// ----------------------------------------------------------------------------------------

	public static String standardizeName(String name)
	{
		return name == null ? "" : name.trim().toLowerCase();
	}

	public String getStandardizedName()
	{
		return standardizeName(name);
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}

	// ----------------------------------------------------------------------------------------
	// Loading, creating and updating
	// ----------------------------------------------------------------------------------------

	/** Loads every organization of the database into SolarNetServer's maps and initializes it. */
	public static void loadOrganizations()
	{
		Query<Organization> query = SolarNetServer.getMorphiaDS().createQuery(Organization.class);
		query.useReadPreference(ReadPreference.primary());
		for(Organization org : query.asList())
		{
			SolarNetServer.organizations.put(org.id.toString(), org);
			SolarNetServer.organizationsByName.put(org.getStandardizedName(), org);
		}
		for(Organization org : SolarNetServer.organizations.values())
		{
			try
			{
				org.init();
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
		Log.info(LOG_ID, "Loaded %d organizations.", SolarNetServer.organizations.size());
	}

	/** Creates and stores a new organization with its own library. */
	public static Organization getNewOrganization(MsgCreateOrganization msg)
	{
		Organization org = new Organization();
		org.copyIn(msg);
		org.library = SolarNetLibrary.getNewLibrary(msg.name);
		org.libraryID = org.library.id;
		org.save();
		if(org.masterOrganization == null || "".equals(org.masterOrganization))
		{
			org.masterOrganization = org.id.toString();
			org.save();
		}
		org.init();
		return org;
	}

	private void copyIn(MsgCreateOrganization msg)
	{
		name = msg.name;
		normalizedName = standardizeName(msg.name);
		enabled = msg.enabled;
		comment = msg.comment;
		enterprise = msg.enterprise;
		ntcipEnabled = msg.ntcip;
		arrowboardsAreControllable = msg.canChangeArrowboardPatterns;
		if(msg.masterOrganizationId != null && !"".equals(msg.masterOrganizationId))
			masterOrganization = msg.masterOrganizationId;
		smartzoneEnabled = msg.smartzoneEnabled;
		isSmartZoneDemo = msg.isSmartZoneDemo;
		isSmartZoneDemoActive = msg.isSmartZoneDemoActive;
		smartZoneDemoExpiration = msg.smartZoneDemoExpiration;
		smartzonePlan = msg.smartzonePlan;
	}

	/**
	 * Changes the organization as the message says. Fails if another organization already has the
	 * new name.
	 */
	public boolean update(MsgCreateOrganization msg)
	{
		Organization other = SolarNetServer.organizationsByName.get(standardizeName(msg.name));
		if(other != null && other != this)
			return false;

		String old_name = getStandardizedName();
		copyIn(msg);
		save();

		if(!old_name.equals(getStandardizedName()))
		{
			synchronized(SolarNetServer.organizationsByName)
			{
				SolarNetServer.organizationsByName.remove(old_name);
				SolarNetServer.organizationsByName.put(getStandardizedName(), this);
			}
		}
		SolarNetServer.solarnetCollaborator.weUpdatedAnOrganization(this);
		return true;
	}

	/** Sets up the run-time parts: library and user accounts. */
	public void init()
	{
		if(libraryID != null)
		{
			library = getLibrary(libraryID);
		}
		if(library == null)
		{
			library = SolarNetLibrary.getNewLibrary(name);
			libraryID = library.id;
			save();
		}
		loadUsers();
	}

	private void loadUsers()
	{
		HashMap<String, UserAccount> loaded = new HashMap<>();
		for(UserAccount acct : UserAccount.getAccounts(id.toString()))
		{
			acct.setOrganization(this);
			loaded.put(acct.id.toString(), acct);
		}
		users.keySet().retainAll(loaded.keySet());
		users.putAll(loaded);
	}

	/** Re-reads the stored settings after a peer changed them. */
	public void refreshFromDatabase()
	{
		Query<Organization> query = SolarNetServer.getMorphiaDS().createQuery(Organization.class).filter("_id", id);
		query.useReadPreference(ReadPreference.primary());
		Organization o = query.get();
		if(o == null)
			return;
		name = o.name;
		normalizedName = o.normalizedName;
		comment = o.comment;
		enabled = o.enabled;
		enterprise = o.enterprise;
		ntcipEnabled = o.ntcipEnabled;
		arrowboardsAreControllable = o.arrowboardsAreControllable;
		masterOrganization = o.masterOrganization;
		smartzoneEnabled = o.smartzoneEnabled;
		isSmartZoneDemo = o.isSmartZoneDemo;
		isSmartZoneDemoActive = o.isSmartZoneDemoActive;
		smartZoneDemoExpiration = o.smartZoneDemoExpiration;
		smartzonePlan = o.smartzonePlan;
		automaticUpgrades = o.automaticUpgrades;
		automaticPasswords = o.automaticPasswords;
		timeout = o.timeout;
		contactInfo = o.contactInfo;
		apiKey = o.apiKey;
		vpnGatewayHost = o.vpnGatewayHost;
		vpnGatewayPort = o.vpnGatewayPort;
		vpnGatewayHost2 = o.vpnGatewayHost2;
		vpnGatewayPort2 = o.vpnGatewayPort2;
		vpnGatewayKey = o.vpnGatewayKey;
		if(o.libraryID != null && !o.libraryID.equals(libraryID))
		{
			libraryID = o.libraryID;
			library = getLibrary(libraryID);
		}
	}

	public void save()
	{
		normalizedName = getStandardizedName();
		SolarNetServer.getMorphiaDS().save(this);
	}

	/**
	 * Removes the organization (used for expired or reset SmartZone demo organizations) from the
	 * database and from the run-time maps. Its accounts, library and units are removed by the caller.
	 */
	public static void delete(String organizationID)
	{
		Organization org = SolarNetServer.organizations.remove(organizationID);
		if(org != null)
			SolarNetServer.organizationsByName.remove(org.getStandardizedName(), org);
		SolarNetServer.getMorphiaDS().delete(SolarNetServer.getMorphiaDS().createQuery(Organization.class).filter("_id", new ObjectId(organizationID)));
	}

	/** Called when a unit names an organization ID that no loaded organization has. */
	public static void organizationIsMissing(String organizationID)
	{
		if(organizationID == null)
			return;
		try
		{
			Query<Organization> query = SolarNetServer.getMorphiaDS().createQuery(Organization.class).filter("_id", new ObjectId(organizationID));
			query.useReadPreference(ReadPreference.primary());
			Organization org = query.get();
			if(org != null && !SolarNetServer.organizations.containsKey(organizationID))
			{
				Log.warn(LOG_ID, "Organization %s (%s) was missing at run time; loading it.", org.name, organizationID);
				SolarNetServer.organizations.put(organizationID, org);
				SolarNetServer.organizationsByName.put(org.getStandardizedName(), org);
				org.init();
			}
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	// ----------------------------------------------------------------------------------------
	// Master and sub organizations
	// ----------------------------------------------------------------------------------------

	public boolean isMasterOrganization()
	{
		return masterOrganization == null || "".equals(masterOrganization) || masterOrganization.equals(id.toString());
	}

	/** This organization and the organizations whose master organization is this one. */
	public List<Organization> getSubOrganizations()
	{
		ArrayList<Organization> subs = new ArrayList<>();
		for(Organization o : SolarNetServer.organizations.values())
		{
			if(o == this || id.toString().equals(o.masterOrganization))
				subs.add(o);
		}
		return subs;
	}

	// ----------------------------------------------------------------------------------------
	// SmartZone plan
	// ----------------------------------------------------------------------------------------

	/** Reads the plans of all organizations at once, for a following round of getSmartZoneCustomerPlan. */
	public static void cacheAllSmartZoneCustomerPlans()
	{
		HashMap<String, SmartZoneCustomerPlan> plans = new HashMap<>();
		for(SmartZoneCustomerPlan p : SolarNetServer.getMorphiaDS().createQuery(SmartZoneCustomerPlan.class).asList())
		{
			if(p.id != null)
				plans.put(p.id, p);
		}
		cachedPlans = plans;
	}

	/** The organization's SmartZone plan; a new, disabled plan if none is stored. */
	public SmartZoneCustomerPlan getSmartZoneCustomerPlan()
	{
		Map<String, SmartZoneCustomerPlan> cache = cachedPlans;
		SmartZoneCustomerPlan plan = cache != null ? cache.get(id.toString()) : SmartZoneCustomerPlan.getPlan(id.toString());
		if(plan == null)
		{
			plan = new SmartZoneCustomerPlan();
			plan.id = id.toString();
			plan.plan = smartzonePlan;
			plan.enabled = smartzoneEnabled;
		}
		return plan;
	}

	// ----------------------------------------------------------------------------------------
	// Settings
	// ----------------------------------------------------------------------------------------

	public MsgOrganizationSettings getSettings()
	{
		MsgOrganizationSettings m = new MsgOrganizationSettings();
		m.query = false;
		m.automaticUpgrades = automaticUpgrades;
		m.automaticPasswords = automaticPasswords;
		m.canChangeArrowboardPatterns = arrowboardsAreControllable;
		m.useGateway = vpnGatewayHost != null || vpnGatewayHost2 != null;
		m.gatewayHost = vpnGatewayHost;
		m.gatewayPort = vpnGatewayPort;
		m.gatewayKey = vpnGatewayKey;
		m.gatewayHost2 = vpnGatewayHost2;
		m.gatewayPort2 = vpnGatewayPort2;
		m.timeout = timeout;
		m.contactInfo = contactInfo;
		m.apiKey = apiKey;
		m.apiKeyValid = apiKey != null && !"".equals(apiKey);
		m.apiUserName = getApiUserName();
		m.authorizedForSmartzone = getSmartZoneCustomerPlan().enabled;
		m.smartzoneEnabled = smartzoneEnabled;
		return m;
	}

	public void setSettings(MsgOrganizationSettings m)
	{
		automaticUpgrades = m.automaticUpgrades;
		automaticPasswords = m.automaticPasswords;
		arrowboardsAreControllable = m.canChangeArrowboardPatterns;
		if(m.useGateway)
		{
			vpnGatewayHost = m.gatewayHost;
			vpnGatewayPort = m.gatewayPort;
			vpnGatewayHost2 = m.gatewayHost2;
			vpnGatewayPort2 = m.gatewayPort2;
			if(m.gatewayKey != null)
				vpnGatewayKey = m.gatewayKey;
		}
		else
		{
			vpnGatewayHost = null;
			vpnGatewayHost2 = null;
		}
		timeout = m.timeout;
		if(m.contactInfo != null)
			contactInfo = m.contactInfo;
		if(m.apiKey != null)
			apiKey = m.apiKey;
		smartzoneEnabled = m.smartzoneEnabled;
		save();
		SolarNetServer.solarnetCollaborator.weUpdatedAnOrganization(this);
	}

	private String getApiUserName()
	{
		return name == null ? null : name.replaceAll(" ", "") + "-apiUser";
	}

	/** True when key is this organization's API key. */
	public boolean validateApiKey(String key)
	{
		return key != null && !"".equals(key) && key.equals(apiKey);
	}

	// ----------------------------------------------------------------------------------------
	// Users
	// ----------------------------------------------------------------------------------------

	/** The enabled, undeleted account with this name whose password matches; null otherwise. */
	public UserAccount authenticate(String username, String password)
	{
		if(!enabled || username == null || password == null)
			return null;
		UserAccount acct = findUserByUsername(username);
		if(acct == null || !acct.enabled || acct.deleted || acct.password == null)
			return null;
		try
		{
			if(acct.password.startsWith("$2") && BCrypt.checkpw(password, acct.password))
				return acct;
		}
		catch(Exception ex)
		{
			Log.warn(LOG_ID, "%s.%s: unreadable password hash", name, username);
		}
		return null;
	}

	public UserAccount findUserByUsername(String username)
	{
		if(username == null)
			return null;
		for(UserAccount a : users.values())
		{
			if(username.equals(a.username))
				return a;
		}
		return null;
	}

	public UserAccount findUserById(String id)
	{
		return id == null ? null : users.get(id);
	}

	public UserAccount findUserById(ObjectId id)
	{
		return id == null ? null : users.get(id.toString());
	}

	/**
	 * The organization's accounts as stored now (other servers of the pool and the notifiers change
	 * them in the database); the run-time copies are replaced by them.
	 */
	public List<UserAccount> getUserAccounts()
	{
		try
		{
			loadUsers();
		}
		catch(Exception | Error ex)
		{
			Log.warn(LOG_ID, ex);
		}
		return new ArrayList<>(users.values());
	}

	/**
	 * Creates an account, or changes the account msg.id names. A password is stored hashed; an
	 * empty password on a change keeps the old one. Returns the account's ID.
	 */
	public String addUser(MsgCreateAccount msg)
	{
		UserAccount acct = null;
		boolean created = false;
		if(msg.id != null && !"".equals(msg.id))
			acct = findUserById(msg.id);
		if(acct == null)
		{
			acct = new UserAccount();
			created = true;
		}

		acct.enabled = msg.enabled;
		acct.deleted = msg.deleted;
		acct.username = msg.username;
		if(msg.password != null && !"".equals(msg.password))
			acct.password = BCrypt.hashpw(msg.password, BCrypt.gensalt());
		acct.fullname = msg.fullName;
		acct.email = msg.email;
		acct.canCreateAccounts = msg.canCreateAccounts;
		acct.canCreateMessages = msg.canCreateMessages;
		acct.canScheduleMessages = msg.canScheduleMessages;
		acct.canConfigureUnit = msg.canConfigureUnit;
		acct.isSuperUser = msg.isSuperUser;
		acct.canCreateOrganizations = msg.canCreateOrganizations;
		acct.notificationWindowMillis = msg.notificationWindowMillis;
		if(msg.smartzoneUser && !acct.smartzoneUser)
			acct.becameSmartzoneUser = System.currentTimeMillis();
		if(!msg.smartzoneUser && acct.smartzoneUser)
			acct.disabledSmartzoneUser = System.currentTimeMillis();
		acct.smartzoneUser = msg.smartzoneUser;
		if(msg.unitRestrictionList != null)
			acct.permittedUnits = new ArrayList<>(Arrays.asList(msg.unitRestrictionList));
		acct.organizationID = id.toString();
		acct.save();
		acct.setOrganization(this);
		users.put(acct.id.toString(), acct);

		if(created)
			SolarNetServer.solarnetCollaborator.weCreatedAnAccount(this, acct);
		else
			SolarNetServer.solarnetCollaborator.weUpdatedAnAccount(this, acct);

		return acct.id.toString();
	}

	/** A peer created an account: read it. */
	public void userCreated(ObjectId accountID)
	{
		userModified(accountID);
	}

	/** A peer changed an account: read it again. */
	public void userModified(ObjectId accountID)
	{
		UserAccount acct = UserAccount.getAccount(accountID);
		if(acct == null)
			return;
		UserAccount old = users.get(accountID.toString());
		if(old != null)
		{
			old.copy(acct);
			old.libraryID = acct.libraryID;
			old.deleted = acct.deleted;
			old.setOrganization(this);
		}
		else
		{
			acct.setOrganization(this);
			users.put(accountID.toString(), acct);
		}
	}

	// ----------------------------------------------------------------------------------------
	// Libraries
	// ----------------------------------------------------------------------------------------

	/** The library with this ID, read once and then kept. */
	public SolarNetLibrary getLibrary(ObjectId libraryID)
	{
		synchronized(libraries)
		{
			if(library != null && libraryID.equals(library.id))
				return library;
			SolarNetLibrary lib = libraries.get(libraryID);
			if(lib == null)
			{
				Query<SolarNetLibrary> q = SolarNetServer.getMorphiaDS().createQuery(SolarNetLibrary.class).filter("_id", libraryID);
				q.useReadPreference(ReadPreference.primary());
				lib = q.get();
				if(lib != null)
				{
					lib.init();
					libraries.put(libraryID, lib);
				}
			}
			return lib;
		}
	}

	// ----------------------------------------------------------------------------------------
	// Units
	// ----------------------------------------------------------------------------------------

	/** Adds the unit to this organization (taking it from its former one) and tells the listeners. */
	public void addAsset(Asset a)
	{
		String key = a.getMongoID();
		units.put(key, a);
		if(a instanceof MessageBoard)
			messageBoards.put(key, (MessageBoard) a);
		if(a instanceof SolarCommSensor)
			solarCommSensors.put(key, (SolarCommSensor) a);
		if(a.organization != this)
			a.setOrganization(this);
		for(ClientConnection l : getListeners())
		{
			try
			{
				l.unitAdded(a);
			}
			catch(Exception | Error ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}
	}

	public void removeAsset(Asset a)
	{
		String key = a.getMongoID();
		units.remove(key);
		messageBoards.remove(key);
		solarCommSensors.remove(key);
		for(ClientConnection l : getListeners())
		{
			try
			{
				l.unitRemoved(a);
			}
			catch(Exception | Error ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}
	}

	public Asset getAsset(String unitID)
	{
		return unitID == null ? null : units.get(unitID);
	}

	/** All units, deleted ones included. */
	public List<Asset> getUnitList()
	{
		return new ArrayList<>(units.values());
	}

	/** Lets every active unit of an organization with automatic upgrades check its software version. */
	public void checkUnitVersions()
	{
		if(!automaticUpgrades || !weAreTheAuthoritativeServer)
			return;
		for(Asset a : getUnitList())
		{
			try
			{
				if(a.isActive() && !a.isDeleted() && a.canUpgrade())
					a.checkUnitVersion();
			}
			catch(Exception | Error ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}
	}

	// ----------------------------------------------------------------------------------------
	// Listeners (client connections showing this organization)
	// ----------------------------------------------------------------------------------------

	public void addListener(ClientConnection c)
	{
		synchronized(listeners)
		{
			listeners.put(c, Boolean.TRUE);
		}
	}

	public void removeListener(ClientConnection c)
	{
		synchronized(listeners)
		{
			listeners.remove(c);
		}
	}

	private ArrayList<ClientConnection> getListeners()
	{
		synchronized(listeners)
		{
			return new ArrayList<>(listeners.keySet());
		}
	}

	// ----------------------------------------------------------------------------------------
	// SmartZone
	// ----------------------------------------------------------------------------------------

	/** Keeps the newest scenario execution record and passes it to the connected clients. */
	public void smartzoneLiveStatus(ExecutionRecord record)
	{
		mostRecentExecutionRecord = record;
		for(ClientConnection l : getListeners())
		{
			try
			{
				l.liveStatus(record);
			}
			catch(Exception | Error ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}
	}

	public ExecutionRecord getMostRecentSmartZoneExecutionRecord()
	{
		return mostRecentExecutionRecord;
	}

	/**
	 * The connection manager that reaches the organization's network through its VPN piercer;
	 * null when the organization has no VPN gateway (its units are then reached directly).
	 */
	public synchronized ConnectionManager getConnectionManager()
	{
		if(vpnGatewayHost == null && vpnGatewayHost2 == null)
			return null;
		if(connectionManager == null)
		{
			connectionManager = new VpnConnectionManager(this, "0.0.0.0", 0);
			connectionManager.start();
		}
		return connectionManager;
	}

	/**
	 * The state of the message boards of one jobsite (looked up by title or ID) as XML:
	 * name, position, connection and the message on display.
	 */
	public String getTxDotXML(String jobsite)
	{
		MsgJobsiteList.JobsiteMsg site = null;
		for(MsgJobsiteList.JobsiteMsg j : JobsiteMessageDBContainer.getJobsites(id.toString()))
		{
			if(jobsite.equals(j.title) || jobsite.equals(j.jobsiteID))
			{
				site = j;
				break;
			}
		}
		if(site == null)
			return "Could not find project";

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		sb.append("<project organization=\"").append(xml(name)).append("\" name=\"").append(xml(site.title)).append("\">\r\n");
		if(site.messageBoards != null)
		{
			for(String unitID : site.messageBoards)
			{
				MessageBoard mb = messageBoards.get(unitID);
				if(mb == null)
					continue;
				GpsPosition p = mb.getPosition();
				sb.append("  <messageBoard id=\"").append(xml(unitID)).append("\" name=\"").append(xml(mb.getName())).append("\"");
				if(p != null)
					sb.append(" latitude=\"").append(p.lat).append("\" longitude=\"").append(p.lon).append("\"");
				sb.append(" connected=\"").append(mb.isConnected()).append("\">");
				String msg = mb.getDefaultMessageTitle(0);
				sb.append(xml(msg == null ? "" : msg));
				sb.append("</messageBoard>\r\n");
			}
		}
		sb.append("</project>\r\n");
		return sb.toString();
	}

	private static String xml(String s)
	{
		if(s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ----------------------------------------------------------------------------------------
	// Server pool
	// ----------------------------------------------------------------------------------------

	/**
	 * Gives the organization to a server of the pool (null: to none). When it becomes ours, or stops
	 * being ours, the units are restarted so they connect directly or through the assigned server.
	 * The lock is finished once the organization is in its new state.
	 */
	public void assign(ServerPoolServer server, WaitLock lock)
	{
		Runnable work = () -> {
			try
			{
				boolean was_ours = weAreTheAuthoritativeServer;
				assignedServer = server;
				weAreTheAuthoritativeServer = server != null && SolarNetServer.solarnetCollaborator.isOrganizationLocal(this);
				if(was_ours != weAreTheAuthoritativeServer && SolarNetServer.activeServer)
				{
					for(Asset a : getUnitList())
					{
						try
						{
							if(a.isActive())
								a.start();
						}
						catch(Exception | Error ex)
						{
							Log.warn(LOG_ID, ex);
						}
					}
				}
			}
			finally
			{
				if(lock != null)
					lock.finish();
			}
		};
		if(lock == null)
			work.run();
		else
			SolarNetServer.organizationThreadPool.execute(work);
	}

	/**
	 * While this server hands the organization over, every unit must be connected by the new
	 * server before we leave the pool.
	 */
	public boolean canWeLeaveTheServerPool()
	{
		if(!weAreTheAuthoritativeServer)
			return true;
		for(MessageBoard mb : messageBoards.values())
		{
			if(mb.isActive() && mb.isConnected() && mb.lastRemoteConnect == null)
				return false;
		}
		return true;
	}

	/** True when this server runs the organization's units. */
	public boolean isAuthoritativeForUnits()
	{
		return weAreTheAuthoritativeServer;
	}

	public void debug()
	{
		Log.info(LOG_ID, "Organization %s (%s): enabled=%b, %d units, %d users, assigned to %s, authoritative=%b",
				name, id, enabled, units.size(), users.size(), assignedServer != null ? assignedServer.hostname : "[none]", weAreTheAuthoritativeServer);
	}
}
