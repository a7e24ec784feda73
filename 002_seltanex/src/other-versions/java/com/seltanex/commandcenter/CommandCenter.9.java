package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgGetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgGetOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUserList;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.solarnet.messages.MsgLoginResponse;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

/**
 * Central controller for the Command Center window. It keeps one set of SolarNet protocols per
 * server and points the active protocol fields at the set for the current organization's server.
 */
public class CommandCenter implements CmsManager,Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener {
	
	public static String SOLARNET_SERVERS[] = {"solarnet1.hosts.example",
											   "solarnet2.hosts.example"};
	
	/** Display smartzone info? */
	public static boolean SMARTZONE = false;
	

	
	static JFrame frame;
	
	JTabbedPane mainTabs;
		
	public MapPage mapPage;
	public PowerUnitMessageBoardPage powerManagementPage;
	public PowerUnitRadarSpeedTrailerPage rstManagementPage;
    public PowerUnitSpeedLimitTrailerPage sltManagementPage;
    public PowerUnitArrowBoardPage powerArrowBoardPage;
	public PowerUnitSolarCommSensorPage solarCommTrafficSensorPage;
	public AccountManagementPage accountsPage;
	public OrganizationManagementPage organizationsPage;

	public JMenuItem organizationSettingsMenuItem;
	public JMenuItem commandCenterReleaseNotesMenuItem;
	public JMenuItem solarnetTermsOfServiceMenuItem;
	public JMenuItem developmentReleasesMenuItem;
	public JMenuItem tmpSmartzoneMenuItem;
	
	
	private static CommandCenter controlCenter;
	
	public volatile ServerCredential serverCredential;
	public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;
	public static volatile CarrierProtocol solarnetCarrierProtocol;
	public static volatile CarrierControlProtocol carrierControlProtocol;
	HashMap<String,PowerUnit> assets = new HashMap<String, PowerUnit>();
	private JMenuItem solarnetLogsMenuItem;
	private JMenuItem solarnetLibraryBoardMenuItem;
	public static ExecutorService ioThreadPool;
 	private JMenuItem solarnetStatusMessageMenuItem;
 	private JMenuItem solarnetClearStatusMessageMenuItem;
	
	private final ArrayList<Component> powerComponents = new ArrayList<>();
	private final ArrayList<Component> powerAlternativeComponents = new ArrayList<>();

	
	/**
	 * Keyed by the full server host name from SOLARNET_SERVERS. Holds only connections whose login
	 * succeeded.
	 */
	private final HashMap<String, ServerConnectionVariables> solarnetConnectionVariables = new HashMap<String, ServerConnectionVariables>();
	/**
	 * The complete protocol stack for one server. switchOrganization copies these fields into the
	 * active fields as one group.
	 */
	private static final class ServerConnectionVariables {
		CarrierProtocol carrierProtocol;
		CarrierControlProtocol carrierControlProtocol;
		StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;
		StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;
		SolarNetControlProtocol solarnetControlProtocol;
		EmbededLibrarianProtocol solarnetLibrarianProtocol;
	}
	private StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;
	public volatile StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;
	public volatile SolarNetControlProtocol solarnetControlProtocol;
	public MsgUserAccount solarnetAccount;
	private String currentServer;
	/**
	 * Static so the static helpers can read them. They hold the organization last switched to.
	 */
	public static String currentSolarNetOrganizationID;
	public static String currentSolarNetOrganizationName;
	
	public void updateUsers(HashSet<MsgUserAccount> changed) {
		try {
			// One create message is sent per changed account. The user list is then requested
			// once, even when the set is empty, so the page refreshes from the server.
			for(MsgUserAccount msgUserAccount : changed)
			{
				Log.info("CC3000","updating user "+msgUserAccount.username +" => "+msgUserAccount);
			
				MsgCreateAccount msg = new MsgCreateAccount(msgUserAccount);
				
				Log.info("CC3000","Sending %s",msg);
				solarnetControlProtocol.sendMessage(msg);
			}
			
			MsgGetUserList msg = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(msg);
		}
		catch(Exception ex) { Log.error("CC3000",ex); }
	}
	
	public void requestSolarnetOrganizations() {
		try {
			MsgGetOrganizationList msg = new MsgGetOrganizationList();
			solarnetControlProtocol.sendMessage(msg);
		}
		catch(Exception ex) { Log.error("CC3000",ex); }
	}
	
	public void updateOrganizations(HashSet<MsgOrganizationList.Organization> changed) {
		try {
			MsgCreateOrganization msg = new MsgCreateOrganization();
			// A single message object is refilled and sent for each changed organization. The
			// organization list is requested afterwards in every case.
			for(MsgOrganizationList.Organization o : changed) {
				msg.id = o.id;
				msg.name = o.name;
				msg.comment = o.comment;
				msg.enabled = o.enabled;
			    msg.enterprise = o.enterprise;
			    msg.ntcip = o.ntcip;
			    msg.smartzoneEnabled = o.smartzone;
			    msg.masterOrganizationId = o.masterOrgId;
				msg.smartzonePlan = o.smartzonePlan;
				solarnetControlProtocol.sendMessage(msg);
			}
			
			MsgGetOrganizationList getList = new MsgGetOrganizationList();
			solarnetControlProtocol.sendMessage(getList);
		} catch(Exception ex) { Log.error("CC3000",ex); }
	}
	
	public static void switchToOrganization(String name) {
		// Relies on the static controlCenter instance and its organizations page being set. An
		// unknown name only raises an alert.
		final String org_id = controlCenter.organizationsPage.getOrganizationId(name);
		if(org_id == null) {
			alert(TR.get("Unable to find organization") + " " + name);
			return;
		}
		controlCenter.switchOrganization(org_id, name);
	}
	
	public void switchOrganization(String id, String organizationName) {
		Log.info("CC3000","switchOrganization(%s, %s)", id, organizationName);
		try {
			// Every unit of the old organization is disposed before the server switch. The map
			// itself is not cleared here, so entries stay until the new unit list replaces them.
			for(PowerUnit a : assets.values()) {
				a.dispose();
			}
			final String preferred_server_name = queryOrganizationServer(organizationName, SOLARNET_SERVERS);
			String preferred_server = null;
			// Each full host name is matched against the returned name as a prefix, and the last
			// match in the array wins. No match leaves preferred_server null, and the current
			// connection is reused.
			for(String s : SOLARNET_SERVERS) {
				if( s.startsWith(preferred_server_name) )
					preferred_server = s;
			}
			if( preferred_server != null ) {
				// A new connection is opened only when this server has no entry yet or its carrier
				// has dropped. An existing live connection is reused.
				if( !solarnetConnectionVariables.containsKey(preferred_server) || !solarnetConnectionVariables.get(preferred_server).carrierProtocol.connected() ) {
					addConnectionToSolarnetServer(preferred_server);
				}
				// Re-checked after the connect attempt because addConnectionToSolarnetServer logs
				// and swallows all failures and stores no entry when login fails. If the
				// connection is still missing, the protocol fields keep pointing at the previous
				// server and the messages below go there.
				if( solarnetConnectionVariables.containsKey(preferred_server) && solarnetConnectionVariables.get(preferred_server).carrierProtocol.connected() ) {
					Log.info("CC3000","switchOrganization: changing the carrier and carrier control protocol");
					ServerConnectionVariables s = solarnetConnectionVariables.get(preferred_server);
					solarnetCarrierProtocol = s.carrierProtocol;
					carrierControlProtocol = s.carrierControlProtocol;
					statelessUnitMultiplexer = s.statelessUnitMultiplexer;
					mainSolarnetConnection = s.mainSolarnetConnection;
					solarnetControlProtocol = s.solarnetControlProtocol;
					solarnetLibrarianProtocol = s.solarnetLibrarianProtocol;
					currentServer = preferred_server;
				}
			}
			
			MsgSetCurrentOrganization msg = new MsgSetCurrentOrganization();
			msg.organization = id;
			solarnetControlProtocol.sendMessage(msg);
			
			MsgGetUnitList getList = new MsgGetUnitList();
			solarnetControlProtocol.sendMessage(getList);
			
			MsgGetUserList getAccounts = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(getAccounts);
			
			solarnetLibrarianProtocol.requestItemList();
			
			makeInitialRequests();
			if( SMARTZONE ) requestSmartzoneData();
			
			// The organization name is shown in the title only for accounts that can create
			// organizations.
			if(solarnetAccount.canCreateOrganizations)
				frame.setTitle("Command Center [" + organizationName + "]");

			// The organization fields are updated only after every request above has been sent
			// without throwing. On an exception they keep the previous organization.
			currentSolarNetOrganizationID = id;
			currentSolarNetOrganizationName = organizationName;
		}
		catch(Exception ex) { Log.error("CC3000",ex); }
	}
	
	private void addConnectionToSolarnetServer(String preferred_server) {
		Log.info("CC3000","switchOrganization: initializing connection to %s (%b, %b)", preferred_server, solarnetConnectionVariables.containsKey(preferred_server), solarnetConnectionVariables.containsKey(preferred_server) ? solarnetConnectionVariables.get(preferred_server).carrierProtocol.connected() : false);
		ConnectingToServerDialog dialog = new ConnectingToServerDialog();
		try {
			dialog.showStatus();
			dialog.setLabel("Contecting To Direct Server");
			dialog.setProgress(0);
			{
				DirectConnectionManager cm = new DirectConnectionManager(preferred_server, 5, null, false);
				cm.connect(null);
				ConnectionManagerConnection c = cm.getConnection(2006);

				dialog.setProgress(1);

				ServerConnectionVariables s = new ServerConnectionVariables();
				//Now connect to the carrier protocols
				CarrierProtocol sncp = new CarrierProtocol(this);
				s.carrierProtocol = sncp;
				s.carrierControlProtocol = new CarrierControlProtocol(sncp, false);
				s.carrierControlProtocol.addListener(new MyCarrierControlPacketHandler());

				MsgLoginResponse loginResponse = sncp.authenticate(serverCredential.organization, serverCredential.username, serverCredential.password, "1.1.7-inhouse3", SMARTZONE,
						c.getInputStream(), c.getOutputStream());

				// The connection set is stored in solarnetConnectionVariables only on a successful
				// login. A failed login is just logged, and the caller sees no entry.
				if(loginResponse.success)
				{
					// The carrier must be connected and started before the control channel is
					// attached and started. Only then can the multiplexer channel be registered on
					// it.
					sncp.connect(c, true);
					sncp.start();

					sncp.setControlChannel(s.carrierControlProtocol);

					s.carrierControlProtocol.start();
					s.statelessUnitMultiplexer = new StatelessUnitMultiplexerProtocol();

					s.mainSolarnetConnection = new StatelessUnitMultiplexedSecureProtocol("");

					s.solarnetControlProtocol = new SolarNetControlProtocol(s.mainSolarnetConnection, 4);
					s.solarnetControlProtocol.addListener(new MySolarnetControlPacketHandler());
					s.mainSolarnetConnection.setSolarNetControlProtocol(s.solarnetControlProtocol);

					s.solarnetLibrarianProtocol = new EmbededLibrarianProtocol(s.mainSolarnetConnection, 5);
					s.mainSolarnetConnection.setSolarNetLibrarianProtocol(s.solarnetLibrarianProtocol);

					if(s.carrierControlProtocol.registerChannel(s.statelessUnitMultiplexer))
						Log.info("CC3000","Registered the Stateless Unit Multiplexer protocol.");
					else
						Log.error("CC3000","Unable to register ");

					Log.info("CC3000","Registering the stateless unit mulitplexed secure protocol");

					// The secure protocol version comes from this server's login response. It is
					// set before registerUnit so the registered connection uses it.
					s.statelessUnitMultiplexer.setSecureProtocolVersion(loginResponse.protocolVersion);
					s.statelessUnitMultiplexer.registerUnit(s.mainSolarnetConnection);

					// The main connection is connected only after both the control and librarian
					// protocols are attached. Messages arriving on it then already have handlers.
					s.mainSolarnetConnection.connect();
					
					solarnetConnectionVariables.put(preferred_server, s);					
				}
				else
				{
					Log.info("CC3000","solarnetCarrierProtocols: Login failed! (%s)",loginResponse.explanation);
				}
			}
		} catch(Exception | Error ex) {
			Log.error("CC3000", ex);
			return;
		} finally {
			// Runs on success, on failed login and after the catch's return, so the dialog always
			// reaches its final progress step.
			dialog.setProgress(3);
		}
	}	
	
	public void updateUnit(UnitData ud)
	{
		try {
			Log.info("CC3000","Updating unit to %s, %s", ud.solarcommID, ud.factorySerialNumber);
			
			MsgCreateUnit msg = new MsgCreateUnit(currentSolarNetOrganizationID != serverCredential.organization ? currentSolarNetOrganizationID : null, ud);
				
			Log.info("CC3000","    with message %s",msg);
			
			solarnetControlProtocol.sendMessage(msg);
		}
		catch(Exception ex) { Log.error("CC3000",ex); }
	}
	
	public void setNotifications(MsgSetNotifications msg)
	{
		try { solarnetControlProtocol.sendMessage(msg); }
		catch(Exception ex) { Log.error("CC3000",ex); }
	}

	private void adaptToNewAccount() {
		try {
			Log.info("CC3000","adaptToNewAccount: %s / %s", serverCredential.organization, serverCredential.username);
			
			if( mapPage == null ) System.out.println("Map Page is null!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			mapPage			                   .adaptToAccount(solarnetAccount);
			powerManagementPage                .adaptToAccount(solarnetAccount);
			powerArrowBoardPage                .adaptToAccount(solarnetAccount);
			sltManagementPage                  .adaptToAccount(solarnetAccount);
			rstManagementPage                  .adaptToAccount(solarnetAccount);
			solarCommTrafficSensorPage         .adaptToAccount(solarnetAccount);
			
			// The Accounts tab is created lazily and added at most once, checked by its translated
			// title. The account list is then requested on the I/O pool.
			if( solarnetAccount.canCreateAccounts ) {
				if( accountsPage == null ) accountsPage = new AccountManagementPage(this);
				if( mainTabs.indexOfTab(TR.get("Accounts"))==-1 ) mainTabs.add(TR.get("Accounts"), accountsPage);
			    ioThreadPool.submit(this::requestSolarnetAccounts);
			}
			else if( accountsPage != null && mainTabs.indexOfTab(TR.get("Accounts"))!=-1)
				mainTabs.remove(accountsPage);
			
			if( solarnetAccount.canCreateOrganizations ) {
				if( organizationsPage == null ) organizationsPage = new OrganizationManagementPage(this);
				if( mainTabs.indexOfTab(TR.get("Organizations"))==-1 ) mainTabs.add(TR.get("Organizations"), organizationsPage);
				ioThreadPool.submit(this::requestSolarnetOrganizations);
			}
			else if( mainTabs.indexOfTab(TR.get("Organizations"))!=-1 ) {
				mainTabs.remove(organizationsPage);
			}
			
			// The unit list, notifications, library description and item list are fetched on the
			// I/O pool. Any failure is logged and shown to the user as an alert.
			ioThreadPool.submit( () -> {
				try {
					MsgGetUnitList getList = new MsgGetUnitList();
					solarnetControlProtocol.sendMessage(getList);
					
					MsgGetNotifications getNotifications = new MsgGetNotifications();
					solarnetControlProtocol.sendMessage(getNotifications);
					
					MsgLibraryDescription getLibraryDescription = new MsgLibraryDescription();
					getLibraryDescription.query = true;
					solarnetControlProtocol.sendMessage(getLibraryDescription);

					solarnetLibrarianProtocol.requestItemList();
				} catch(Exception ex1) {
					Log.error("CC3000",ex1);
					alert("Error communicating with server: " + ex1);
				}
			});
			
			organizationSettingsMenuItem.setVisible(solarnetAccount.canCreateAccounts);
            solarnetLogsMenuItem.setVisible(solarnetAccount.canConfigureUnit);
            solarnetLibraryBoardMenuItem.setVisible(solarnetAccount.canCreateAccounts);
			solarnetStatusMessageMenuItem.setVisible(solarnetAccount.isSuperUser);
			solarnetClearStatusMessageMenuItem.setVisible(solarnetAccount.isSuperUser);
			solarnetTermsOfServiceMenuItem.setVisible(solarnetAccount.isSuperUser);
			commandCenterReleaseNotesMenuItem.setVisible(solarnetAccount.isSuperUser);
			developmentReleasesMenuItem.setVisible(solarnetAccount.canCreateOrganizations);
			// The Smartzone menu item is shown only when the login organization name starts with
			// one of these two prefixes.
			tmpSmartzoneMenuItem.setVisible(serverCredential.organization.startsWith("SolarTech") || serverCredential.organization.startsWith("Solar Technology"));
			Log.info("CC3000","Setting smartzone menu item to %b because organization is %s", tmpSmartzoneMenuItem.isVisible(), serverCredential.organization);

			// The power components and their alternatives always have opposite visibility. The
			// first set is shown for organization creators or when App.hasThePower is set, and the
			// second set otherwise.
			for(Component c : powerComponents)
				c.setVisible(solarnetAccount.canCreateOrganizations || App.hasThePower);
			for(Component c : powerAlternativeComponents)
				c.setVisible(!solarnetAccount.canCreateOrganizations && !App.hasThePower);
			
			powerArrowBoardPage.patternChangesEnabled(solarnetAccount.canChangeArrowboardPatterns);

			if( SMARTZONE ) ioThreadPool.submit(this::requestSmartzoneData);
			
			frame.setTitle("Command Center [" + serverCredential.organization + ":" + serverCredential.username + "]");
		}
		catch(Exception ex) { Log.error("CC3000",ex); }
	}
	
	public static CmsUnitsData getUnitsData()
	{
		return controlCenter.unitsData;
	}
	
	public static Map<String,PowerUnit> getAssets()
	{
		return controlCenter.assets;
	}
	
    public static PowerUnit getAsset(String id) {
        return controlCenter.assets.get(id);
    }
	
	/**
	 * Builds a new array on each call from the current assets, so later changes to the map are not
	 * reflected in it.
	 */
	public static UnitData[] getAssetsAsUnitData()
	{
		ArrayList<UnitData> list = new ArrayList<UnitData>();
		for(PowerUnit asset : controlCenter.assets.values())
			list.add(asset.unitData);
		
		return list.toArray(UnitData.NULL_ARRAY);
	}
	
	public static AccountManagementPage getAccountPage()
	{
		return controlCenter.accountsPage;
	}

	public static void createNewUnit(UnitData unit) {
		// The response handler is queued before the message is sent, so a fast reply cannot arrive
		// with no handler waiting. Only failures are reported to the user.
		controlCenter.enqueueResponseHandler( r -> {
			if( !r.success ) alert("Unable to create unit: " + r.reason);
		});
		MsgCreateUnit cu = new MsgCreateUnit(null, unit);
		// The unit name is taken from its id, and the unit is always created active.
		cu.assetType = 0;
		cu.name = unit.id;
		cu.connectionType = unit.connectionType;
		cu.connectionAddress = unit.connectionAddress;
		cu.password = unit.password;
		cu.description = unit.description;
		cu.active = true;
		try {
			controlCenter.solarnetControlProtocol.sendMessage(cu);
		} catch (IOException ex) {
			Log.warn("CC3000", ex);
		}
	}

}
