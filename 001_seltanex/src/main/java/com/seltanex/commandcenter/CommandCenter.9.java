package com.seltanex.commandcenter;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgGetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgGetOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUserList;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.function.Consumer;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
	public static String[] SOLARNET_SERVERS              = { "server1.hosts.example", "server2.hosts.example" };
	
	public static boolean SMARTZONE = false;
	
	static JFrame frame; // main window of the command center

	public JobsitesPage jobsitesPage = null;
	public ScenarioPage scenarioPage = null;
	
	public SmartZoneMapPage smartZoneMapPage;

	static CommandCenter controlCenter;

	public volatile ServerCredential serverCredential;
	public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;
	public volatile static CarrierProtocol solarnetCarrierProtocol;
	public volatile static CarrierControlProtocol carrierControlProtocol;

	HashMap<String, PowerUnit> assets = new HashMap<String, PowerUnit>();

	private final static class ServerConnectionVariables
	{
		CarrierProtocol carrierProtocol;
		CarrierControlProtocol carrierControlProtocol;
		StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;
		StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;
		SolarNetControlProtocol solarnetControlProtocol;
		EmbededLibrarianProtocol solarnetLibrarianProtocol;
	}

	private final HashMap<String, ServerConnectionVariables> solarnetConnectionVariables = new HashMap<>();

	private SmartZoneSensorsPage sensorsPage;
	
	private StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;
	HashMap<String, String> defaultConfigForMessageRendering;

	@Override
	public String getConfiguration(String id)
	{
		// The defaults map is built on first use and reused after that. An unknown id yields an
		// empty string, never null.
		if (defaultConfigForMessageRendering == null)
		{
			defaultConfigForMessageRendering = new HashMap<String, String>();
			InformationDaemon.insertDefaultConfigurationValues(defaultConfigForMessageRendering);
		}
		String val = defaultConfigForMessageRendering.get(id);
		return (val != null) ? val : "";
	}

	public static void alert(String text)
	{
		// The dialog is centered on the main frame once the controller exists, and on the screen
		// before that.
		if (controlCenter != null)
		{
			JOptionPane.showMessageDialog(controlCenter.mainFrame, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			JOptionPane.showMessageDialog(null, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void info(String text)
	{
		// The popup is queued on the Swing event thread, so this may be called from any thread.
		SwingUtilities.invokeLater(new AlertPopup(TR.get("Alert"), text, JOptionPane.INFORMATION_MESSAGE));
	}
	
	/**
	 * This blocks until the remote file request returns. A null or empty response, or one that is
	 * only whitespace after UTF-8 decoding, shows no popup.
	 */
	public static void info(CarrierControlProtocol protocol, String url) throws MalformedURLException
	{
		final UpgradeManager.SynchronizedRemoteFileRequest fileRequest = new UpgradeManager.SynchronizedRemoteFileRequest(protocol, url);
		byte[] infoBytes = fileRequest.getResponse();
		if (Objects.nonNull(infoBytes) && infoBytes.length > 0)
		{
			String infoMessage = new String(infoBytes, StandardCharsets.UTF_8).trim();
			if (!infoMessage.isEmpty())
				info(infoMessage);
		}
	}
	
	static class AlertPopup implements Runnable
	{
		private static volatile boolean alertInProgress = false;
		private static final Object ALERT_LOCK = new Object();
		final String titleText;
		final String text;
		final int type;

		public AlertPopup(String text)
		{
			this.titleText = TR.get("Error");
			this.text = wrapTextIfAppropriate(text);
			this.type = JOptionPane.ERROR_MESSAGE;
		}

		public AlertPopup(String titleText, String text, int type)
		{
			this.titleText = titleText;
			this.text = wrapTextIfAppropriate(text);
			this.type = type;
		}

		private static final String wrapTextIfAppropriate(String t)
		{
			// Wrapping in html tags happens only when the text does not already start with an html
			// tag in one of the three casings checked, and only when it contains italic, bold or
			// link markup. Other text is passed through unchanged, so the dialog shows it
			// literally. A null argument throws here.
			if (!t.startsWith("<html>") && !t.startsWith("<HTML>") && !t.startsWith("<Html>")) // only append if text doesn't already have it
			{
				if (t.indexOf("<i>") != -1 || t.indexOf("<I>") != -1 ||
					t.indexOf("<b>") != -1 || t.indexOf("<B>") != -1 ||
					t.indexOf("<a href=") != -1 || t.indexOf("<A HREF=") != -1) // only append if contains non-plain-text html
				{
					return new StringBuilder("<html>").append(t).append("</html>").toString();
				}
			}
			return t;
		}

		@Override
		public void run()
		{
			boolean ours = false;
			// Only one alert dialog is shown at a time. The first popup to find no alert in
			// progress claims the flag under the lock, and any popup that runs while that dialog
			// is open shows nothing at all.
			synchronized (ALERT_LOCK)
			{
				if (!alertInProgress)
				{
					ours = true;
					alertInProgress = true;
				}
			}
			if (ours)
			{
				// Plain text longer than 60 characters, text with a line break, or HTML goes into
				// a read-only scrolling text pane sized 800 by 200, so long messages stay readable
				// and links can be clicked; shorter text uses the plain dialog.
				if (text.length() > 60 || text.indexOf('\n') != -1 || text.startsWith("<html>"))
				{
					JTextPane t = new JTextPane();
					if (text.startsWith("<html>"))
					{
						t.setContentType("text/html");
					}
					else
					{
						t.setContentType("text/plain");
					}
					t.setText(text);
					t.setEditable(false);
					Document doc = t.getDocument();
					if (doc instanceof HTMLDocument)
					{
						((HTMLDocument) doc).getStyleSheet().addRule("body { font-size: 16pt; line-height: 150%; }");
					}
					// Activated links open in the system browser. Failures are logged and the
					// dialog stays open.
					t.addHyperlinkListener(e -> {
						if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
						{
							try
							{
								Desktop.getDesktop().browse(e.getURL().toURI());
							}
							catch (IOException | URISyntaxException ex)
							{
								Log.error("CC3000", ex);
							}
						}
					});

					JScrollPane s = new JScrollPane(t);
					s.setPreferredSize(new Dimension(800, 200));
					JOptionPane.showMessageDialog(null, s, titleText, type);
				}
				else
				{
					JOptionPane.showMessageDialog(null, text, titleText, type);
				}
			}
			// The flag is cleared unconditionally after the modal dialog returns, including by
			// popups that never claimed it.
			synchronized (ALERT_LOCK)
			{
				alertInProgress = false;
			}
		}
	}

	public MsgUserAccount solarnetAccount;
	public volatile SolarNetControlProtocol solarnetControlProtocol;
	public volatile StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;

	private String currentServer;
	
	public void requestSolarnetAccounts()
	{
		try
		{
			MsgGetUserList msg = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}
	
	public void clearSmartzoneData()
	{
		// Each page may not have been created yet, so only existing pages are cleared.
		if (scenarioPage != null) scenarioPage.clearScenarios();
		if (sensorsPage != null) sensorsPage.clearSources();
		if (jobsitesPage != null) jobsitesPage.clearJobsites();
		if (smartZoneMapPage != null) smartZoneMapPage.clearMapData();
	}

	public void requestSmartzoneData()
	{
		try
		{
			// These five query requests are independent. If one send throws, the ones after it are
			// not sent, and the error is only logged.
			MsgItsDataSources msg1 = new MsgItsDataSources();
			msg1.query = true;
			solarnetControlProtocol.sendMessage(msg1);

			MsgScenarioList msg2 = new MsgScenarioList();
			msg2.query = true;
			solarnetControlProtocol.sendMessage(msg2);

			MsgJobsiteList msg3 = new MsgJobsiteList();
			msg3.query = true;
			solarnetControlProtocol.sendMessage(msg3);
			
			MsgTrafficServiceSensor msg4 = new MsgTrafficServiceSensor();
			msg4.fetchInstances = true;
			solarnetControlProtocol.sendMessage(msg4);
			
			MsgPartnerFeed msg5 = new MsgPartnerFeed();
			msg5.fetchInstances = true;
			solarnetControlProtocol.sendMessage(msg5);
			
		}
		catch (Exception | Error ex)
		{
			Log.error("CC3000", ex);
		}
	}

	public void updateUsers(HashSet<MsgUserAccount> changed)
	{
		try
		{
			for (MsgUserAccount msgUserAccount : changed)
			{
				Log.info("CC3000", "updating user "+msgUserAccount.username+" => "+msgUserAccount);
				MsgCreateAccount msg = new MsgCreateAccount(msgUserAccount);
				Log.info("CC3000", "Sending %s", msg);
				solarnetControlProtocol.sendMessage(msg);
			}
			
			// The user list is requested again after the updates, and also when the set is empty.
			MsgGetUserList msg = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}
	
	public void requestSolarnetOrganizations()
	{
		try
		{
			MsgGetOrganizationList msg = new MsgGetOrganizationList();
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}
	
	public void updateOrganizations(HashSet<MsgOrganizationList.Organization> changed)
	{
		try
		{
			// one message is sent for each changed organization
			MsgCreateOrganization msg = new MsgCreateOrganization();
			for (MsgOrganizationList.Organization o : changed)
			{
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
			
			// After the changes, the organization list is requested again so that the page
			// reflects what the server stored.
			MsgGetOrganizationList msg2 = new MsgGetOrganizationList();
			solarnetControlProtocol.sendMessage(msg2);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}

	/**
	 * The organization is resolved by name before anything else; an unknown name only raises an
	 * alert. The switch itself runs on a separate thread because it connects to servers and sends
	 * requests, which block.
	 */
	public static void switchToOrganization(String orgName)
	{
		String org_id = controlCenter.organizationsPage.getOrganizationId(orgName);
		
		if (org_id == null)
		{
			alert(TR.get("Unable to find organization") + " " + orgName);
			return;
		}
		
		new Thread(() -> {
			controlCenter.switchOrganization(org_id, orgName);
		}, "SwitchOrganization").start();

	}

	public static String currentSolarNetOrganizationID;
	public static String currentSolarNetOrganizationName;
	private static final ArrayList<Consumer<LibrarianProtocol>> orgLibrarianAdapters;
	/**
	 * This releases every asset, picks the server whose name starts with the one reported for the
	 * organization, and connects to it if needed. Only if that server ends up connected are the
	 * active protocol fields swapped to its connection. Otherwise the requests below go over the
	 * previous server's protocols. Any failure is logged, and the current organization fields are
	 * then left unchanged.
	 */
	public void switchOrganization(String id, String organizationName) 
	{
		Log.info("CC3000", "switchOrganization(%s, %s)", id, organizationName);
		try
		{
			for (PowerUnit a : assets.values())
			{
				a.dispose();
			}

			if (SMARTZONE)
				clearSmartzoneData();

			String preferred_server_name = queryOrganizationServer(organizationName, SOLARNET_SERVERS);
			String preferred_server = null;
			// If several servers match the prefix, the last one in the list wins.
			for (String s : SOLARNET_SERVERS)
				if (s.startsWith(preferred_server_name))
					preferred_server = s;

			if (preferred_server != null)
			{
				// An existing entry for the server is reused only while its carrier is still
				// connected; otherwise a new connection replaces it.
				if (!solarnetConnectionVariables.containsKey(preferred_server) || !solarnetConnectionVariables.get(preferred_server).carrierProtocol.connected())
					addConnectionToSolarnetServer(preferred_server);

				// Switch to new protocols and start polling for the selected org.
				if (solarnetConnectionVariables.containsKey(preferred_server) && solarnetConnectionVariables.get(preferred_server).carrierProtocol.connected())
				{
					Log.info("CC3000", "switchOrganization: changing the carrier and carrier control protocol");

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
			
			// The current organization must be set before the list requests, so that units,
			// notifications, users and library items come back for the new organization.
			MsgSetCurrentOrganization msg = new MsgSetCurrentOrganization();
			msg.organization = id;
			solarnetControlProtocol.sendMessage(msg);

			// be sure to also update the set of units when we switch
			// organizations.
			MsgGetUnitList getList = new MsgGetUnitList();
			solarnetControlProtocol.sendMessage(getList);
			
			MsgGetNotifications getNotifications = new MsgGetNotifications();
			solarnetControlProtocol.sendMessage(getNotifications);

			MsgGetUserList getAccounts = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(getAccounts);

			Log.info("CC3000", "switchOrganization: making library request");
			solarnetLibrarianProtocol.requestItemList();

			makeInitialRequests();

			if (SMARTZONE)
				requestSmartzoneData();
			
			if (solarnetAccount.canCreateOrganizations)
			{
				SwingUtilities.invokeLater(() -> frame.setTitle("Command Center ["+organizationName+"]"));
			}
			
			// These are set last, so they change only after every request above was sent without
			// an exception.
			currentSolarNetOrganizationID = id;
			currentSolarNetOrganizationName = organizationName;
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}

	/**
	 * Each call opens a fresh direct connection and runs a full login. On login failure or any
	 * exception, the server is not added to the map, and the caller sees it as not connected. The
	 * dialog's progress is always set to 3 at the end.
	 */
	private void addConnectionToSolarnetServer(String preferred_server)
	{
		Log.info("CC3000", "switchOrganization: initializing connection to %s (%b, %b)", preferred_server, solarnetConnectionVariables.containsKey(preferred_server),
		                solarnetConnectionVariables.containsKey(preferred_server) ? solarnetConnectionVariables.get(preferred_server).carrierProtocol.connected() : false);

		ConnectingToServerDialog dialog = new ConnectingToServerDialog();
		try
		{
			dialog.showStatus();
			dialog.setLabel("Contecting To Direct Server");
			dialog.setProgress(0);

			DirectConnectionManager cm = new DirectConnectionManager(preferred_server, 5, null, false);
			cm.connect(null);
			ConnectionManagerConnection c = cm.getConnection(2006);

			dialog.setProgress(1);

			ServerConnectionVariables s = new ServerConnectionVariables();

			// Set up the protocols for the connection.
			CarrierProtocol sncp = new CarrierProtocol(this);
			s.carrierProtocol = sncp;
			s.carrierControlProtocol = new CarrierControlProtocol(sncp, false);
			s.carrierControlProtocol.addListener(new MyCarrierControlPacketHandler());

			// Authentication runs on the raw streams before the carrier takes over the connection.
			// The protocols are started only after a successful response.
			MsgLoginResponse loginResponse = sncp.authenticate(serverCredential.organization, serverCredential.username, serverCredential.password, "1.2.0-inhouse1", SMARTZONE, c.getInputStream(), c.getOutputStream());
			if (loginResponse.success)
			{
				// Login successful.
				sncp.connect(c, true);
				sncp.start();

				// The control channel is attached, and its protocol started, only after the
				// carrier has started.
				sncp.setControlChannel(s.carrierControlProtocol);
				s.carrierControlProtocol.start();

				// The unit multiplexer protocol lets us have multiple logical
				// units connected over one physical connection.
				s.statelessUnitMultiplexer = new StatelessUnitMultiplexerProtocol();

				// Set up the rest of the protocols for unit
				// management and so forth.
				s.mainSolarnetConnection = new StatelessUnitMultiplexedSecureProtocol("");
				// The control protocol and the librarian share the one multiplexed secure
				// connection, using the channel numbers 4 and 5 given here.
				s.solarnetControlProtocol = new SolarNetControlProtocol(s.mainSolarnetConnection, 4);
				s.solarnetControlProtocol.addListener(new MySolarnetControlPacketHandler());
				s.mainSolarnetConnection.setSolarNetControlProtocol(s.solarnetControlProtocol);
				s.solarnetLibrarianProtocol = new EmbededLibrarianProtocol(s.mainSolarnetConnection,5);
				s.mainSolarnetConnection.setSolarNetLibrarianProtocol(s.solarnetLibrarianProtocol);

				if (s.carrierControlProtocol.registerChannel(s.statelessUnitMultiplexer))
				{
					Log.info("CC3000", "Registered the Stateless Unit Multiplexer protocol.");
				}
				else
				{
					Log.error("CC3000", "Unable to register ");
				}

				Log.info("CC3000", "Registering the stateless unit mulitplexed secure protocol");
				// The secure protocol version comes from the login response and must be set before
				// the unit is registered and the connection is started.
				s.statelessUnitMultiplexer.setSecureProtocolVersion(loginResponse.protocolVersion);
				s.statelessUnitMultiplexer.registerUnit(s.mainSolarnetConnection);

				// Initiate protocol
				s.mainSolarnetConnection.connect();

				// The server is recorded only after its protocols are fully set up, so that a
				// failure earlier leaves no half-built entry.
				solarnetConnectionVariables.put(preferred_server, s);
				
				// Each registered adapter receives every newly created librarian protocol. The
				// list is locked so that it cannot change while the adapters are called.
				synchronized (orgLibrarianAdapters)
				{
					for (Consumer<LibrarianProtocol> l : orgLibrarianAdapters)
						l.accept(s.solarnetLibrarianProtocol);
				}
			}
			else
			{
				Log.info("CC3000", "solarnetCarrierProtocols: Login failed! (%s)", loginResponse.explanation);
				return;
			}
		}
		catch (Exception | Error ex)
		{
			Log.error("CC3000", ex);
			
		}
		finally
		{
			dialog.setProgress(3);
		}
	}

	public void updateUnit(UnitData ud)
	{
		try
		{
			Log.info("CC3000", "Updating unit to %s, %s", ud.solarcommID, ud.factorySerialNumber);
			// When the current organization differs from the credential's organization, its id
			// goes with the unit; otherwise null is passed.
			MsgCreateUnit msg = new MsgCreateUnit(currentSolarNetOrganizationID != serverCredential.organization ? currentSolarNetOrganizationID : null, ud);
			Log.info("CC3000", "    with message %s", msg);
	
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}
	
	public void setNotifications(MsgSetNotifications msg)
	{
		try
		{
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}
}
