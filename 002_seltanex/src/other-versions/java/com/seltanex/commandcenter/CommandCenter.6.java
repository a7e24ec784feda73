package com.seltanex.commandcenter;

import com.google.gson.Gson;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.LargeOptionDialog;
import com.seltanex.gui.TR;
import com.seltanex.gui.TextDialog;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.MsgDebug;
import com.seltanex.protocols.carrier.MsgGetBadBatteryReport;
import com.seltanex.protocols.carrier.MsgGetDebugLogs;
import com.seltanex.protocols.carrier.MsgGetReleasedTRAFIXVersions;
import com.seltanex.protocols.carrier.MsgRevisionNotes;
import com.seltanex.protocols.carrier.MsgSetStatusMessage;
import com.seltanex.protocols.carrier.MsgSetTermsAndConditions;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgAuthenticate;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneDemoManager;
import com.seltanex.solarnet.SolarNetStatusMessageCenter;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.FileUtils;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.prefs.Preferences;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeListener;

/**
 * The main application window's controller. It is also the comparator for UnitData and listens for
 * tab changes and disconnects.
 */
public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
	public static String APP_NAME;
	public static String CMS_NAME;
	
	/**
	 * Selects SmartZone behaviour. It is sent with the terms-and-conditions messages and gates the
	 * demo manager menu.
	 */
	public static boolean SMARTZONE = false;
	
	/* Components */
	
	static JFrame frame;
	public JFrame mainFrame;
	/** Main tabs holding the connected units */
	JTabbedPane mainTabs;
	/** Page for managing organizations */  
	public OrganizationManagementPage organizationsPage;
	/** File chooser for uploading a file to a unit. */
	JFileChooser uploadFileChooser;
	
	/* Menu Bar */
	
	/** Menu of operations on the unit in the selected tab */
	private JMenu cmsUnitMenu;
	/** Menu items that act on the unit in the selected tab */
	private final ArrayList<JMenuItem> cmsMenuItems = new ArrayList<JMenuItem>();
	
	public JMenuItem intensityCurveMenuItem;
	public JMenuItem menuItemNtcip;
	public JMenuItem menuItemRadar;
	public JMenuItem menuItemModuleTest;
	public JMenuItem menuItemNtcipOn;
	public JMenuItem menuItemNtcipOff;
	public JMenuItem menuItemNtcipDisabled;
	public JMenuItem menuItemRadarKph;
	public JMenuItem menuItemRadarMph;
	public JMenuItem menuItemModuleType;
	public JMenuItem menuItemPowerConservation;
	public JMenuItem menuItemV3;
	public JMenuItem menuItemV4;
	public JMenuItem menuItemV5;
	public JMenuItem menuItemV3HD;
	public JMenuItem menuItemV4HD;
	public JMenuItem menuItemV6_19;
	public JMenuItem menuItemV6_38;
	public JMenuItem menuItemFontSet;
	public JMenuItem menuSignPanelManagement;
	public JMenuItem menuItemFontUS;
	public JMenuItem menuItemFontUSPowerMiser;
	public JMenuItem menuItemFont3Line;
	public JMenuItem menuItemFontAgile;
	public JMenuItem menuItemFontInternational;
	public JMenuItem menuItemFontMTO;
	public JMenuItem menuItemFontCanadian;
	public JMenuItem menuItemFontMTQ;
	public JMenuItem menuItemFontQuebec;
	public JMenuItem menuItemInterfaceLanguage;
	public JMenuItem menuItemDialASign;
	public JMenuItem menuItemPhotocell;
	public JMenuItem menuItemBatteryOffset;
	public JMenuItem menuItemPhotocellOverride;
	public JMenuItem menuItemFlashingBeacons;
	public JMenuItem menuItemFlashingBeaconsOn;
	public JMenuItem menuItemFlashingBeaconsAuto;
	public JMenuItem menuItemFlashingBeaconsOff;
	public JMenuItem menuItemIncrementalPixelFailureDetection;
	public JMenuItem menuItemIPFDAlways;
	public JMenuItem menuItemIPFDOptimal;
	public JMenuItem menuItemIPFDOff;
	public JMenuItem menuItemLanguageEnglish;
	public JMenuItem menuItemLanguageSpanish;
	public JMenuItem menuItemLanguageFrench;
	public JMenuItem menuItemLanguageGerman;
	public JMenuItem menuItemLanguageDutch;
	public JMenuItem menuItemLanguagePortuguese;
	public JMenuItem menuItemAdaptiveBlanking;
	public JMenuItem menuItemAdaptiveBlankingOn;
	public JMenuItem menuItemAdaptiveBlankingForce;
	public JMenuItem menuItemAdaptiveBlankingOff;
	public JMenuItem menuItemScrollingEnabled;
	public JMenuItem menuItemScrollingEnabledOn;
	public JMenuItem menuItemScrollingEnabledOff;
	public JMenuItem organizationSettingsMenuItem;
	public JMenuItem commandCenterReleaseNotesMenuItem;
	public JMenuItem menuItemPfdFilterOn;
	public JMenuItem menuItemPfdFilterTest;
	public JMenuItem menuItemPfdFilterRaw;
	public JMenuItem solarnetTermsOfServiceMenuItem;
	public JMenuItem developmentReleasesMenuItem;
	public JMenuItem tmpSmartzoneMenuItem;
	public JMenuItem menuItemFailsafeBehavior;
	public JMenuItem menuItemFailsafeOff;
	public JMenuItem menuItemFailsafeIndicateFailure;
	private String lastLogTagUserRequested = "";
	private static CommandCenter controlCenter;
	private SolarNetLogDialog solarnetLogDialog;
	public static Preferences preferences;
	/**
	 * Volatile because server replies and menu actions read and replace it from different threads.
	 */
	public volatile ServerCredential serverCredential;
	public JMenu solarnetMenu;
	protected String lastForensicLogLimitUserRequested = "0";
	public static volatile CarrierControlProtocol carrierControlProtocol;
	/**
	 * A stack of credentials from before each temporary log-in. The front is the most recent.
	 */
	private final ArrayDeque<ServerCredential> credentialQueue = new ArrayDeque<>();
	/**
	 * Handlers waiting for SolarNet replies, queued in the order their requests were sent.
	 */
	private final ArrayDeque<AugmentedRunnable<MsgResponse>> messageResponseQueue = new ArrayDeque<>();
	private JMenuItem logoutMenuItem;
	private JMenuItem solarnetLogsMenuItem;
	private JMenuItem solarnetLibraryBoardMenuItem;
	private LibraryDisplayPanelConfigDialog libraryDisplayPanelConfigurationDialog;
	public MsgOrganizationSettings organizationSettings;
	private JMenuItem solarnetStatusMessageMenuItem;
	private JMenuItem solarnetClearStatusMessageMenuItem;
	
		/**
		 * Builds the whole menu bar: the application, organization, unit and help menus. Menu text
		 * goes through TR for translation, while values sent to units and servers are fixed
		 * strings.
		 */
		public JMenuBar createMenuBar()
		{
			JMenuBar menuBar = new JMenuBar();
			
			JMenu menu = new JMenu(TR.get("Application"));
			menu.getAccessibleContext().setAccessibleDescription("Save and Load Messages.");
			menuBar.add(menu);
				JMenu submenu = new JMenu(TR.get("Log-In"));
				menu.add(submenu);
					JMenuItem menuItem = new JMenuItem(TR.get("Log In as Temporary User"));
					menuItem.setToolTipText(TR.get("Allows one to log-in as a different user in the current organization."));
					submenu.add(menuItem);
					menuItem.addActionListener(ev -> {
						SolarNetLoginDialog d = new SolarNetLoginDialog();
						// The dialog is prefilled from the active credential, so a temporary
						// log-in starts from the current organization and user.
						d.getLogin(serverCredential.organization, serverCredential.username, serverCredential.password, false);
						if (!d.canceled)
						{
							final String org = d.getOrganization();
							final String user = d.getUsername();
							final String pass = d.getPassword();
							AugmentedRunnable<MsgResponse> r = new AugmentedRunnable<MsgResponse>()
								{
									public void run(MsgResponse response)
									{
										if (response.success)
										{
											// The previous credential is pushed onto the front of
											// the stack before it is replaced. Log Out pops from
											// the front, so nested temporary log-ins unwind in
											// reverse order, most recent first.
											credentialQueue.push(serverCredential);
											final ServerCredential credential = new ServerCredential();
											credential.organization = org;
											credential.username = user;
											credential.password = pass;
											serverCredential = credential;
											// The account in the reply replaces the cached
											// account, so later menus and permission checks see
											// the temporary user.
											solarnetAccount = response.account;
											logoutMenuItem.setVisible(true);
											// Called only after the credential and account are
											// both swapped, so adapting to the account sees a
											// consistent pair.
											adaptToNewAccount();
										}
										else
											alert(TR.get("Unable to log in:")+" "+response.reason);
									}
								};
							final MsgAuthenticate msg = new MsgAuthenticate();
							msg.organization = org;
							msg.username = user;
							msg.password = pass;
							try
							{
								// The response handler is queued before the request is sent. The
								// handler is then already in place when the server's answer is
								// processed.
								messageResponseQueue.add(r);
								solarnetControlProtocol.sendMessage(msg);
							}
							catch (IOException ex)
							{
								Log.error("CC3000", ex);
								alert(TR.get("Error sending log-in request"));
							}
						}
					});
					menuItem = logoutMenuItem = new JMenuItem(TR.get("Log Out Temporary User"));
					menuItem.setToolTipText(TR.get("Switches back to the user / organization prior to a user / organization switch."));
					submenu.add(menuItem);
					menuItem.setVisible(false);
					menuItem.addActionListener(ev -> {
						// The credential leaves the stack as soon as Log Out is chosen, before the
						// server answers. A failed reply does not put it back, and the current
						// credential stays in use.
						final ServerCredential cred = credentialQueue.pollFirst();
						// The menu item stays visible only while earlier credentials remain to
						// switch back to. This lets repeated log-outs walk back through every
						// nested log-in.
						logoutMenuItem.setVisible(!credentialQueue.isEmpty());
						if (cred!=null)
						{
							final String org = cred.organization;
							final String user = cred.username;
							final String pass = cred.password;
							AugmentedRunnable<MsgResponse> r = new AugmentedRunnable<MsgResponse>()
							{
								public void run(MsgResponse response)
								{
									if (response.success)
									{
										serverCredential = cred;
										solarnetAccount = response.account;
										// Visibility is refreshed again once the server accepts
										// the switch, using the stack as it stands at that moment.
										logoutMenuItem.setVisible(!credentialQueue.isEmpty());
										adaptToNewAccount();
									}
									else
										alert(TR.get("Unable to log in:")+" "+response.reason);
								}
							};
							final MsgAuthenticate msg = new MsgAuthenticate();
							msg.organization = org;
							msg.username = user;
							msg.password = pass;
							try
							{
								// Same ordering as the log-in path: the handler is queued first,
								// then the request is sent.
								messageResponseQueue.add(r);
								solarnetControlProtocol.sendMessage(msg);
							}
							catch (IOException ex)
							{
								Log.error("CC3000", ex);
								alert(TR.get("Error sending log-in request"));
							}
						}
					});
					submenu.add(new JSeparator());
					menuItem = new JMenuItem(TR.get("Reset Log-In Credentials"));
					submenu.add(menuItem);
					menuItem.addActionListener(ev -> {
						// Only an explicit No aborts. Closing the dialog returns a different code,
						// and the stored credentials are then cleared as well.
						if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to forget your login credentials?"), TR.get("Forget Login Credentials"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							return;
						
						preferences.remove("SolarNet Organization");
						preferences.remove("SolarNet Username");
						preferences.remove("SolarNet Password");
						// The stored values are removed and the remember flag is turned off, so
						// the next start does not try to reuse them.
						preferences.putBoolean("Remember SolarNet Login", false);
					});
				menu.add(new JSeparator());
				menuItemInterfaceLanguage = submenu = new JMenu(TR.get("Set Language"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Set the language used in the application interface."));
				menu.add(submenu);
					ButtonGroup buttonGroup = new ButtonGroup();
					menuItem = menuItemLanguageEnglish = new JRadioButtonMenuItem(TR.get("English", "english"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						setInterfaceLanguage("english");
					});
					menuItem = menuItemLanguageSpanish = new JRadioButtonMenuItem(TR.get("Spanish", "spanish"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						setInterfaceLanguage("spanish");
					});
					menuItem = menuItemLanguageFrench = new JRadioButtonMenuItem(TR.get("French", "french"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						setInterfaceLanguage("french");
					});
					menuItem = menuItemLanguagePortuguese = new JRadioButtonMenuItem(TR.get("Portuguese", "portuguese"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						setInterfaceLanguage("portuguese");
					});
					menuItem = menuItemLanguageDutch = new JRadioButtonMenuItem(TR.get("Dutch", "dutch"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						setInterfaceLanguage("dutch");
					});
					menuItem = menuItemLanguageGerman = new JRadioButtonMenuItem(TR.get("German", "german"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						setInterfaceLanguage("german");
					});
				menu.add(new JSeparator());
				
				menuItem = new JMenuItem(TR.get("Terms and Conditions"));
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					try {
						MsgSetTermsAndConditions msg = new MsgSetTermsAndConditions();
						msg.query = true;
						msg.smartzone = SMARTZONE;
						carrierControlProtocol.send(msg);
					}
					catch (Exception | Error ex) {
						Log.warn("CC3000", ex);
					}
				});
				menuItem = new JMenuItem(TR.get("Release Notes"));
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					try {
						MsgRevisionNotes msg = new MsgRevisionNotes();
						msg.query = true;
						carrierControlProtocol.send(msg);
					}
					catch (Exception | Error ex) {
						Log.warn("CC3000", ex);
					}
				});
				
				menuItem = new JMenuItem(TR.get("Check for updates"));
				menu.add(menuItem);
				// The update check runs on its own thread so the menu action returns at once and
				// the window stays responsive.
				menuItem.addActionListener(ev -> {
					// Check in a background thread.
					new Thread()
					{
						public void run()
						{
							checkForApplicationUpdates(true);
						}
					}.start();
				});
				
				menuItem = developmentReleasesMenuItem = new JCheckBoxMenuItem(TR.get("Use Development Releases"));
				// The development-release choice persists in preferences and is restored on every
				// start.
				menuItem.setSelected(preferences.getBoolean("Command Center Use Development Upgrades", false));
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					System.out.println("Setting to " + developmentReleasesMenuItem.isSelected());
					// The saved value is the checkbox state after the click, read from the item
					// itself.
					preferences.putBoolean("Command Center Use Development Upgrades", developmentReleasesMenuItem.isSelected());
				});
				
				menuItem = tmpSmartzoneMenuItem = new JMenuItem("Enable SmartZone");
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					try {
						// Writes a marker file in the working directory. The SMARTZONE setting is
						// read from it at the next start, hence the restart prompt.
						FileUtils.writeFile(new File("smartzone_dev.go"), "Go SmartZone!");
						info("Configured Command Center to be SmartZone. Please restart Command Center.");
					}
					catch (Exception e1) {
						Log.error("CC3000", e1);
						alert("Unable to write SmartZone file: " + e1);
					}
				});
				
				menu.add(new JSeparator());
				menuItem = new JMenuItem(TR.get("Exit"));
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					System.exit(0);
				});
				
			menu = solarnetMenu = new JMenu(" "+TR.get("Organization"));
			menu.getAccessibleContext().setAccessibleDescription(TR.get("Manage settings on the SolarNet server."));
			menuBar.add(menu);
			
				menuItem = organizationSettingsMenuItem = new JMenuItem(TR.get("Organization Settings..."));
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					final OrganizationSettingsDialog d = new OrganizationSettingsDialog(frame);
					d.currentSettings(organizationSettings);
					final MsgOrganizationSettings result = d.show();
					if (result!=null)
					{
						try
						{
							Log.info("CC3000", "Changing organization settings to %s", result);
							solarnetControlProtocol.sendMessage(result);
						}
						catch (Exception ex)
						{
							Log.warn("CC3000", ex);
						}
					}
				});
				menuItem = new JMenuItem(TR.get("My Account..."));
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					// The account stores the window in milliseconds, but the dialog works in
					// seconds. Integer division truncates, so 90500 ms shows as 90.
					MySolarnetAccountDialog d = new MySolarnetAccountDialog(frame, solarnetAccount.fullName, solarnetAccount.email, solarnetAccount.notificationWindowMillis/1000);
					MsgUserAccount modification = d.getSomething(null);
					if (modification!=null)
					{
						solarnetAccount.fullName = modification.fullName;
						solarnetAccount.email = modification.email;
						solarnetAccount.password = modification.password;
						// The value the dialog returns is stored back in milliseconds, the
						// account's unit.
						solarnetAccount.notificationWindowMillis = modification.notificationWindowMillis;
						try
						{
							// The whole modified account is sent back as an account-creation
							// message that carries the existing account's fields.
							solarnetControlProtocol.sendMessage(new MsgCreateAccount(solarnetAccount));
						}
						catch (Exception ex)
						{
							Log.warn("CC3000", ex);
						}
					}
				});
				
				menuItem = solarnetLogsMenuItem = new JMenuItem(TR.get("Logs..."));
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					try
					{
						// The log dialog is created once and reused on later openings.
						if (solarnetLogDialog==null)
							solarnetLogDialog = new SolarNetLogDialog(mainFrame);
						solarnetLogDialog.viewLogs(controlCenter);
					}
					catch (Exception ex)
					{
						Log.error("CC3000", ex);
					}
				});
				
				menuItem = solarnetLibraryBoardMenuItem = new JMenuItem(TR.get("Library Display Panel..."));
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					try
					{
						// The library panel dialog is created once and reused. A fresh description
						// query with font families is sent each time it is shown.
						if (libraryDisplayPanelConfigurationDialog==null)
							libraryDisplayPanelConfigurationDialog = new LibraryDisplayPanelConfigDialog(frame);
						MsgLibraryDescription msg = new MsgLibraryDescription();
						msg.query = true;
						msg.availableFontFamilies = true;
						solarnetControlProtocol.sendMessage(msg);
						// The query is sent before the dialog is shown, so the reply can fill the
						// dialog while it is open.
						libraryDisplayPanelConfigurationDialog.show(this);
					}
					catch (Exception ex)
					{
						Log.error("CC3000", ex);
					}
				});
				
				menu.add(new JSeparator());
				
				menuItem = new JMenuItem(TR.get("Export Units to Text..."));
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					Log.info("CC3000", "Starting CSV export wizard");
					try {
						// Exports the units currently held in the asset map for the active
						// organization.
						OrganizationExportDataDialog.show(frame, serverCredential.organization, getAssets().values());
					} catch (Exception ex) {
						Log.error("CC3000", ex);
					}
				});
				
				menuItem = new JMenuItem(TR.get("Bad Battery Report"));
				menu.add(menuItem);
				menuItem.addActionListener(listener -> {
					Log.info("CC3000", "Making a request for the bad battery report");
					MsgGetBadBatteryReport msg = new MsgGetBadBatteryReport();
					// Marks the message as a request, so the server answers with the report
					// instead of treating it as data.
					msg.isRequest(true);
					try {
						carrierControlProtocol.send(msg);
					}
					catch (IOException ex) {
						Log.warn("CC3000", ex);
					}
				});
				
				menuItem = new JMenuItem(TR.get("Software Version Report"));
				powerComponents.add(menuItem);
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					MsgGetReleasedTRAFIXVersions msg = new MsgGetReleasedTRAFIXVersions();
					msg.isRequest(true);
					try {
						carrierControlProtocol.send(msg);
					}
					catch (IOException ex) {
						Log.error("CC3000", ex);
					}
				});
				
				menuItem = new JMenuItem(TR.get("Organization Unit Time Report"));
				powerComponents.add(menuItem);
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					try {
						MsgDebug msg = new MsgDebug();
						msg.getUnitTimes = true;
						// The report is scoped by the organization currently selected in the
						// session.
						msg.organizationID = currentSolarNetOrganizationID;
						msg.organizationName = currentSolarNetOrganizationName;
						carrierControlProtocol.send(msg);
					}
					catch (Exception ex) {
						Log.warn("CC3000", ex);
					}
				});

				// This report is offered only when the marker file ctl_devel.txt exists in the
				// working directory.
				if (new File("ctl_devel.txt").exists()) {
					menuItem = new JMenuItem(TR.get("Unit Connectedness Report"));
					menu.add(menuItem);
					menuItem.addActionListener(ev -> {
						Log.info("CC3000", "Requesting the connectedness report");
						MsgConnectednessHistory msg = new MsgConnectednessHistory();
						msg.query = true;
						// A one-hour window in milliseconds: 60*60*1000 = 3,600,000.
						msg.window = 60*60*1000;
						msg.summaryOnly = true;
						// Null unit and null organization leave the report unfiltered. Together
						// with summaryOnly, this asks for a summary across everything.
						msg.unit = null;
						msg.organization = null;
						try {
							solarnetControlProtocol.sendMessage(msg);
						}
						catch (Exception | Error ex) {
							warn(ex);
						}
					});
				}
				
				menu.add(new JSeparator());
				
				menuItem = solarnetStatusMessageMenuItem = new JMenuItem(TR.get("Set Command Center Status Message"));
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					// Prefills the dialog with the current status message, or with an empty string
					// when none is set.
					LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Status Message"), (statusMessage!=null)?statusMessage.message:"", TR.get("Set Status"), TR.get("Cancel"), true, true);
					if (d.queryUser())
					{
						MsgSetStatusMessage msg = new MsgSetStatusMessage(new SolarNetStatusMessageCenter.StatusMessage());
						// The creation time is the local clock at the moment the user commits.
						msg.message.creationDate = System.currentTimeMillis();
						msg.message.message = d.getText();
						try
						{
							carrierControlProtocol.send(msg);
						}
						catch (Exception ex)
						{
							Log.error("CC3000", ex);
							alert(TR.get("Unable to set status message."));
						}
					}
					else
						System.out.println("Cancel!");
				});
				menuItem = solarnetClearStatusMessageMenuItem = new JMenuItem(TR.get("Clear Command Center Status Message"));
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					try
					{
						// Clearing reuses the current status message and sets its expiration to
						// now, rather than sending an empty message.
						MsgSetStatusMessage msg = new MsgSetStatusMessage(statusMessage);
						msg.message.expirationDate = System.currentTimeMillis();
						carrierControlProtocol.send(msg);
						info("Cleared the current status message");
					}
					catch (Exception ex)
					{
						Log.error("CC3000", ex);
						alert(TR.get("Unable to clear status message"));
					}
				});
				
				menuItem = solarnetTermsOfServiceMenuItem = new JMenuItem(TR.get("Set Command Center Terms of Service"));
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					final LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Terms of Service"), "", TR.get("Set Terms"), TR.get("Cancel"), false, true);
					if (d.queryUser())
					{
						final MsgSetTermsAndConditions msg = new MsgSetTermsAndConditions();
						msg.query = false;
						msg.terms = d.getText();
						msg.smartzone = SMARTZONE;
						try
						{
							carrierControlProtocol.send(msg);
						}
						catch (Exception ex)
						{
							Log.warn("CC3000", ex);
							alert("Unable to set Terms of Service: "+ex);
						}
					}
				});
				
				menuItem = commandCenterReleaseNotesMenuItem = new JMenuItem(TR.get("Enter Release Notes"));
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					// The dialog is seeded with the current version on the first line. The first
					// line is taken as the version and the rest as the notes. For example,
					// "2.0\nFixed bugs" gives version "2.0" and notes "Fixed bugs".
					final LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Editing Release Notes"), "1.1.7-inhouse3\n", TR.get("Commit"), TR.get("Cancel"), true, true);
					d.setCaretAtEnd();
					if (d.queryUser())
					{
						String s = d.getText();
						final int n = s.indexOf('\n');
						final String version = s.substring(0, n);
						final String notes = s.substring(n+1);
						final MsgRevisionNotes msg = new MsgRevisionNotes();
						msg.setNotes = true;
						msg.version = version;
						msg.notes = notes;
						try
						{
							carrierControlProtocol.send(msg);
						}
						catch (Exception ex)
						{
							Log.warn("CC3000", ex);
							alert("Unable to set Release Notes: "+ex);
						}
					}
				});
				
				if (SMARTZONE) {

					menuItem = new JMenuItem(("Manage SmartZone Demos"));
					menu.add(menuItem);
					menuItem.addActionListener((e) -> { try {
					
							// Collect the list of organizations if we can.
						MsgOrganizationList.Organization[] organizations = null;
						// Demo management needs both permission to create organizations and an
						// organization page to take the list from.
						if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null) {
							organizations = controlCenter.organizationsPage.getOrganizationList();

							// show demo creator
							demoCreator = new SmartZoneDemoManager(frame, organizations);
						} else {
							alert("Please log in with organization creation permissons to manage SmartZone demos.");
						}
					} catch(Exception | Error ex ) { Log.warn("CC3000", ex);}
					});

					
				}
				
				JSeparator jSeparator;
			
				jSeparator = new JSeparator();
				powerComponents.add(jSeparator);
				menu.add(jSeparator);
				
				menuItem = new JMenuItem(TR.get("Find Unit..."));
				powerComponents.add(menuItem);
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					if (findUnitDialog==null)
						findUnitDialog = new FindUnitDialog(this);
					findUnitDialog.show();
				});
				menuItem = new JMenuItem(TR.get("Debug Logs..."));
				powerComponents.add(menuItem);
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					try
					{
						MsgGetDebugLogs msg = new MsgGetDebugLogs();
						// A one-day window in milliseconds: 24*60*60*1000 = 86,400,000. The L
						// suffix makes the product a long.
						msg.window = 24*60*60*1000L;
						carrierControlProtocol.send(msg);
					}
					catch (Exception ex)
					{
						Log.error("CC3000", ex);
					}
				});
				
				submenu = new JMenu(TR.get("Send Debug Command"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get(""));
				menu.add(submenu);
				powerComponents.add(submenu);
					menuItem = new JMenuItem(TR.get("Dump All Stacks"));
					submenu.add(menuItem);
					menuItem.addActionListener(ev -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.dumpAllStacks = true;
							carrierControlProtocol.send(msg);
						}
						catch (IOException ex)
						{
							Log.error("CC3000", ex);
						}
					});
					menuItem = new JMenuItem(TR.get("Count MessageBoard Active Connectors"));
					submenu.add(menuItem);
					menuItem.addActionListener(ev -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.countActiveConnectingThreads = true;
							carrierControlProtocol.send(msg);
						}
						catch (IOException ex)
						{
							Log.error("CC3000", ex);
						}
					});
					
					menuItem = new JCheckBoxMenuItem(TR.get("Debug SolarTrak Monitor"));
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.debugSolarTrak = ((JCheckBoxMenuItem)e.getSource()).isSelected();
							carrierControlProtocol.send(msg);
						}
						catch (Exception | Error ex)
						{
							Log.warn("CC3000", ex);
						}
					});
					menuItem = new JCheckBoxMenuItem(TR.get("Debug Inter-server Communication"));
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.debugServerConnections = ((JCheckBoxMenuItem)e.getSource()).isSelected();
							carrierControlProtocol.send(msg);
						}
						catch (Exception | Error ex)
						{
							Log.warn("CC3000", ex);
						}
					});
					menuItem = new JCheckBoxMenuItem("Debug an organization");
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.debugOrganization = true;
							// A cancelled prompt sends a null organization name.
							msg.organizationName = JOptionPane.showInputDialog("What is the name of the organization?");
							carrierControlProtocol.send(msg);
						}
						catch (Exception | Error ex)
						{
							Log.warn("CC3000", ex);
						}
					});
					submenu.addSeparator();
					
					menuItem = new JMenuItem(TR.get("Regenerate Interchange Unit Reports"));
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.regenerateInterchangeReports = true;
							carrierControlProtocol.send(msg);
						}
						catch (IOException ex)
						{
							Log.error("CC3000", ex);
						}
					});
					menuItem = new JMenuItem(TR.get("Request Upgrade failure report"));
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.upgradeReport = true;
							carrierControlProtocol.send(msg);
						}
						catch (IOException ex)
						{
							Log.error("CC3000", ex);
						}
					});
					menuItem = new JMenuItem(TR.get("Find Duplicate SolarComm units"));
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.checkForDuplicateSolarcomms = true;
							carrierControlProtocol.send(msg);
						}
						catch(Exception | Error ex)
						{
							Log.warn("CC3000", ex);
						}
					});
					menuItem = new JMenuItem(TR.get("Elimate Duplicates in SolarTech organization"));
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.fetchDuplicateSolarcommsInSolarTechOrganization = true;
							carrierControlProtocol.send(msg);
						}
						catch(Exception | Error ex)
						{
							Log.warn("CC3000", ex);
							alert("Unable to eliminate duplicates: "+ex);
						}
					});
					menuItem = new JMenuItem(TR.get("Delete Font from Database Using md5 String"));
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try {
							MsgDebug msg = new MsgDebug();
							msg.deleteFontFromDatabase = true;
							// The prompt asks for the digest in bracketed list form, which is the
							// format the server expects.
							msg.targetDeleteFontMd5 = JOptionPane.showInputDialog("What is the md5 string of the font to remove? Use the format [##, ##, ##, ##]");
							carrierControlProtocol.send(msg);
						} catch (Exception | Error ex) {
							Log.warn("CC3000", ex);
							alert("Unable to purge font: " + ex);
						}
					});

					menuItem = new JMenuItem(TR.get("Debug SmartZone Scenarios"));
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try {
							MsgDebug msg = new MsgDebug();
							msg.debugSmartZoneScenarios = true;
							// An empty answer means all organizations, and likewise all scenarios
							// on the next prompt, as the prompts state.
							msg.organizationID = JOptionPane.showInputDialog("Enter the OrganizationID to debug (leave blank for all organizations)");
							msg.scenarioID = JOptionPane.showInputDialog("Enter the ScenarioID to debug (leave blank for all scenarios)");
							Object[] options = { "Turn On", "Turn Off" };
							// Index 0 is "Turn On". Any other result, including closing the dialog
							// (which returns -1), turns debugging off.
							int selection = JOptionPane.showOptionDialog(frame, "Turn Debugging on or off for these scenarios?", "Debug On or Off?", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
							if(selection == 0) {
								msg.smartzoneDebugOn = true;
							}
							else {
								msg.smartzoneDebugOn = false;
							}
							carrierControlProtocol.send(msg);
						} catch (Exception | Error ex) {
							Log.warn("CC3000", ex);
							alert("Unable to purge font: " + ex);
						}
					});
				menu.addSeparator();
				menuItem = new JMenuItem(TR.get("Reload unit From On-Disk Backup"));
				powerComponents.add(menuItem);
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					try
					{
						final JFileChooser chooser = new JFileChooser();
						chooser.setFileFilter(new ExtensionFilter(TR.get("Unit Info Backups"), "json"));
						chooser.setCurrentDirectory(new File(preferences.get("Unit Info Backup Directory", ".")));
						chooser.setMultiSelectionEnabled(true);
						int ret = chooser.showOpenDialog(frame);
						if (ret==JFileChooser.APPROVE_OPTION)
						{
							// The chosen directory is stored so the next restore opens where the
							// last one left off.
							preferences.put("Unit Info Backup Directory", chooser.getCurrentDirectory().getAbsolutePath());
							// Each selected file is restored on its own. A failure alerts and
							// logs, then continues with the next file.
							for (File file : chooser.getSelectedFiles())
							{
								// Initialised outside the try so the catch can log whatever text
								// was being parsed when a file failed.
								String json = "";
								try
								{
									Log.info("CC3000", "processing %s", file);
									json = FileUtils.slurp(file).trim();
									
									// Strip the MongoDB ObjectId(...) and NumberLong(...) wrappers and replace NaN
									// so that the backup parses as plain JSON.
									json = json.replaceAll("ObjectId\\((.*?)\\)", "$1");
									json = json.replaceAll("NumberLong\\((.*?)\\)", "$1");
									// Every NaN in the text becomes -1, including any that appear
									// inside string values, so numeric fields parse as plain
									// numbers.
									json = json.replaceAll("NaN", "-1");
									
									final Gson gson = new Gson();
									final BackupUnitInfo b = gson.fromJson(json, BackupUnitInfo.class);
									final MsgCreateUnit m = new MsgCreateUnit();
									// The stored id is sent back, so the unit is recreated under
									// its original identity rather than as a new unit.
									m.id = b._id;
									// Every restored unit is created with asset type 0.
									m.assetType = 0;
									m.solarTrakSerialNumber = b.solarcommID;
									m.organization = b.organizationID;
									// Reassignment targets the same organization the backup names,
									// so the unit returns to its original owner.
									m.reassignOrganization = m.organization;
									m.name = b.name;
									m.connectionType = b.connectionType;
									m.connectionAddress = b.address;
									m.password = b.password;
									m.description = b.description;
									m.active = b.active;
									m.deleted = b.deleted;
									m.fixedLocation = b.fixedLocation;
									m.solarcommID = b.solarcommID;
									m.factorySerialNumber = b.factorySerialNumber;
									m.locationOverride = b.locationOverride;
									m.ntcipTransportType = b.ntcipTransportType;
									m.mockUnitType = b.mockUnitType;
									m.manufacturer = b.manufacturer;
									m.model = b.model;
									m.version = b.version;
									m.initializationDate = b.initializationDate;
									m.serviceRenewalDate = b.serviceRenewalDate;
									m.servicePeriod = b.servicePeriod;
									m.messageBoardType = b.messageBoardType;
									Log.info("CC3000", "Restoring unit with message %s", m);
									solarnetControlProtocol.sendMessage(m);
								}
								catch (Exception|Error ex)
								{
									Log.error("CC3000", ex);
									Log.error("CC3000", "processing:\n%s\n", json);
									alert("Error encountered: "+ex);
								}
							}
						}
					}
					catch (Exception|Error ex)
					{
						Log.error("CC3000", ex);
					}
				});
			// The unit menu starts disabled and is labelled with CMS_NAME. Every item in it acts
			// on the unit in the selected tab.
			menu = cmsUnitMenu = new JMenu(" "+CMS_NAME+" "+TR.get("Unit"));
			cmsUnitMenu.setEnabled(false);
			menu.getAccessibleContext().setAccessibleDescription(TR.get("Save and Load Messages."));
			menuBar.add(menu);
			
				menuItem = new JMenuItem(TR.get("Manage Quick Picks..."));
				menu.add(menuItem);
				// Items in cmsMenuItems are the ones whose state follows the selected unit tab.
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							// Unit actions cast the selected tab to CmsUnitManagementPane, so they
							// assume the selected tab is a unit pane.
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							QuickPicksDialog d = new QuickPicksDialog(frame);
							d.showDialog(cmsPane);
						}
					});
			
				menuItem = new JMenuItem(TR.get("Set Date/Time..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							DateTimeDialog d = new DateTimeDialog(frame, (CmsUnitManagementPane)mainTabs.getSelectedComponent());
							d.show();
						}
					});
				
				menuItem = menuItemPhotocell = new JMenuItem(TR.get("Set Photocell Limits..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							PhotocellLimitsDialog d = new PhotocellLimitsDialog(frame, (CmsUnitManagementPane)mainTabs.getSelectedComponent());
							d.show();
						}
					});
				
				menuItem = intensityCurveMenuItem = new JMenuItem(TR.get("Set Module Intensity Curve..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							IntensityCurveDialog d = new IntensityCurveDialog(frame);
							// Starts the dialog from the unit's current curve and preset name. A
							// null result means the user cancelled, and nothing is sent.
							int[] curve = d.getIntensityCurve(cms.intensityCurveName, cms.intensityCurve);
							if (curve != null) {
								// The curve and the photocell limits chosen in the same dialog are
								// sent together.
								cms.setIntensityCurve(d.getPresetName(), curve);
								cms.setPhotocellLimits(d.getPhotocellMin(), d.getPhotocellMax());
								
								alert(TR.get("The new intensity curve and photocell limits have been set."));
							}
						}
					});
				
				menuItem = menuItemPhotocellOverride = new JMenuItem(TR.get("Override Photocell Intensity Control..."));
				menu.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
							cmsPane.launchPhotocellOverrideDialog();
						}
					});
			
				menuItem = new JMenuItem(TR.get("Solar Array Debris Clearing..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							DebrisClearingDialog d = new DebrisClearingDialog(frame);
							d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
						}
					});
				
				menuItem = menuItemBatteryOffset = new JMenuItem(TR.get("Battery Voltage Offset..."));
				menu.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
							BatteryVoltageOffsetDialog d = new BatteryVoltageOffsetDialog(frame);
							String offset = d.getOffset(cmsPane);
							// A null offset means the dialog was cancelled, so no configuration
							// variable is sent.
							if (offset!=null)
								cmsPane.sendConfigurationVariable("Battery Voltage Offset", offset);
						}
					});
				
				menuItem = new JMenuItem(TR.get("Temperature Offset..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane= (CmsUnitManagementPane) mainTabs.getSelectedComponent();
							TemperatureOffsetDialog d = new TemperatureOffsetDialog(frame);
							String offset = d.getOffset(cmsPane);
							if (offset!=null)
								cmsPane.sendConfigurationVariable("Temperature Offset", offset);
						}
					});
				
				menuItem = menuItemModuleTest = new JMenuItem(TR.get("Test Sign Panel..."));
				menu.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							ModuleTestDialog d = new ModuleTestDialog(frame);
							d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
						}
					});
				
				menuItem = menuSignPanelManagement = new JMenuItem(TR.get("Sign Panel Management..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							ManualSignConfigurationDialog d = new ManualSignConfigurationDialog(frame);
							d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
						}
					});
				
				menuItem = menuItemPowerConservation = new JMenuItem(TR.get("Power Conservation..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							PowerConservationDialog d = new PowerConservationDialog(frame);
							d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
						}
					});
				
				// This submenu is tracked in cmsMenuItems but is never added to the unit menu.
				menuItemModuleType = submenu = new JMenu(TR.get("LED Display Module Type"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get(""));
				cmsMenuItems.add(submenu);
					buttonGroup = new ButtonGroup();
					
					menuItem = menuItemV3 = new JRadioButtonMenuItem(TR.get("V3 (MB)"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								// The module type goes to the unit as the literal strings V3, V4,
								// V5, "V3 HD", "V4 HD", "V6 19mm" and "V6 38mm", not as the
								// translated labels.
								cmsPane.setModuleType("V3");
							}
						});
					menuItem = menuItemV4 = new JRadioButtonMenuItem(TR.get("V4 (MB2)"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							cmsPane.setModuleType("V4");
						}
					});
					menuItem = menuItemV5 = new JRadioButtonMenuItem(TR.get("V5 (MB3)"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							cmsPane.setModuleType("V5");
						}
					});
					menuItem = menuItemV3HD = new JRadioButtonMenuItem(TR.get("V3 HD (MB HD)"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							cmsPane.setModuleType("V3 HD");
						}
					});
					menuItem = menuItemV4HD = new JRadioButtonMenuItem(TR.get("V4 HD (MB2 HD)"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							cmsPane.setModuleType("V4 HD");
						}
					});
					menuItem = menuItemV6_19 = new JRadioButtonMenuItem(TR.get("V6 19mm"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							cmsPane.setModuleType("V6 19mm");
						}
					});
					menuItem = menuItemV6_38 = new JRadioButtonMenuItem(TR.get("V6 38mm"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							cmsPane.setModuleType("V6 38mm");
						}
					});
					
				menuItemFlashingBeacons = submenu = new JMenu(TR.get("Signal Lamps"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the flashing signal lamps (optional hardware)"));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					menuItem = menuItemFlashingBeaconsOn = new JRadioButtonMenuItem(TR.get("On"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								// The signal lamp modes go to the unit as "on", "auto" and "off".
								// "Message Triggered" maps to "auto".
								cmsPane.setFlashingBeaconsControl("on");
							}
						});
					menuItem = menuItemFlashingBeaconsAuto = new JRadioButtonMenuItem(TR.get("Message Triggered"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.setFlashingBeaconsControl("auto");
							}
						});
					menuItem = menuItemFlashingBeaconsOff = new JRadioButtonMenuItem(TR.get("Off"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.setFlashingBeaconsControl("off");
							}
						});
			
				menuItemFontSet = submenu = new JMenu(TR.get("Font Set"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Set the Font Set used by the unit."));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					
					// Agile builds offer only the agile font set. All other builds get the
					// regional sets below.
					if (SolartechVsAgile.agility) {
						menuItem = menuItemFontAgile = new JRadioButtonMenuItem(TR.get("Agile Displays"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								// The font list is sent by key, not by label. For example, "US
								// DOT" sends "english" and "French Canadian MTO" sends
								// "frenchcanadian".
								cmsPane.sendFontList("agile");
							}
						});
					} else {
						menuItem = menuItemFontUS = new JRadioButtonMenuItem(TR.get("US DOT"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("english");
							}
						});
						menuItem = menuItemFontUSPowerMiser = new JRadioButtonMenuItem(TR.get("US DOT Power Miser"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("us_road_safety_power_miser");
							}
						});
						menuItem = menuItemFont3Line = new JRadioButtonMenuItem(TR.get("STD US DOT 3-Line"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("threeline");
							}
						});
						menuItem = menuItemFontInternational = new JRadioButtonMenuItem(TR.get("International"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("international");
							}
						});
						menuItem = menuItemFontCanadian = new JRadioButtonMenuItem(TR.get("French Canadian"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("canadian");
							}
						});
						menuItem = menuItemFontMTO = new JRadioButtonMenuItem(TR.get("French Canadian MTO"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("frenchcanadian");
							}
						});
						menuItem = menuItemFontMTQ = new JRadioButtonMenuItem(TR.get("MTQ"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("mtq");
							}
						});
						menuItem = menuItemFontQuebec = new JRadioButtonMenuItem(TR.get("Quebec Road Safety"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("quebec");
							}
						});
					}
	 
				JMenuItem ethernetConfiguration = new JMenuItem(TR.get("View Network Configuration"));
				menu.add(ethernetConfiguration);
				ethernetConfiguration.addActionListener(event -> {
					CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
					if(cms != null) {
						// The file arrives asynchronously, and the dialog is built inside the
						// callback once the data is in hand.
						cms.fetchFile("/etc/network.conf", packet -> {
							String packetData = new String(packet.getData(), StandardCharsets.UTF_8);
							StringBuilder sb = new StringBuilder();
							// An empty or whitespace-only file adds nothing to the dialog text.
							if(!packetData.trim().equals("")) {
								sb.append(packetData);
							}
							/* In DHCP mode, also show the address that the unit is currently using. */
							if(packetData.contains("IPV4_MODE=dhcp")) {
								String dhcpAssignedAddress = cms.waitForConfigVariable("Ethernet IP Address");
								// A null or blank answer leaves the DHCP address line out.
								if(dhcpAssignedAddress != null && !dhcpAssignedAddress.trim().equals("")) {
									sb.append(System.lineSeparator());
									sb.append(System.lineSeparator());
									sb.append("DHCP_IPV4_ADDRESS=").append(dhcpAssignedAddress);
								}
							}
							new TextDialog("Network Configuration", sb.toString());
						});
					}
				});

				menuItemNtcip = submenu = new JMenu(TR.get("NTCIP Control"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the NTCIP state"));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					JMenu subsubmenu = new JMenu(TR.get("Enabled"));
					subsubmenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the NTCIP enabled state"));
					submenu.add(subsubmenu);
						// This new group replaces the one made just above. Central, Local and
						// Disabled are all added to it, so the three stay mutually exclusive
						// across the nested submenu.
						buttonGroup = new ButtonGroup();
						menuItemNtcipOn = menuItem = new JRadioButtonMenuItem(TR.get("Central"));
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to central mode?"), TR.get("Confirm Central"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
								{
									// On No, the pane's activeTab is called and no NTCIP change is
									// sent.
									cmsPane.activeTab();
								}
								else
								{
									// The community string is requested first, then waited for, so
									// the check below sees the unit's current value.
									cmsPane.requestConfigurationVariable("NTCIP Administrator Community String");
									String communityString = cmsPane.waitForConfigVariable("NTCIP Administrator Community String");
									// Only an empty string triggers the password prompt. Any other
									// answer, including null, goes straight to switching the mode.
									if ("".equals(communityString)) {
										NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
										String password = d.getPassword();
										// A cancelled password prompt leaves both the community
										// string and the mode unchanged.
										if(password != null) {
											// The community string is set before the mode, so
											// central control starts with a password in place.
											cmsPane.setNtcipCommunityString(password);
											cmsPane.setNtcipControl("on");
										}
									}
									else {
										cmsPane.setNtcipControl("on");
									}
								}
							}
						});
						subsubmenu.add(menuItem);
						menuItemNtcipOff = menuItem = new JRadioButtonMenuItem(TR.get("Local"));
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to local mode?"), TR.get("Confirm Local"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
								{
									cmsPane.activeTab();
								}
								else
								{
									cmsPane.requestConfigurationVariable("NTCIP Administrator Community String");
									String communityString = cmsPane.waitForConfigVariable("NTCIP Administrator Community String");
									// The same rule as Central: an empty community string must be
									// set before switching to local mode.
									if ("".equals(communityString)) {
										NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
										String password = d.getPassword();
										if(password != null) {
											cmsPane.setNtcipCommunityString(password);
											cmsPane.setNtcipControl("off");
										}
									}
									else {
										cmsPane.setNtcipControl("off");
									}
								}
							}
						});
						subsubmenu.add(menuItem);
					menuItemNtcipDisabled = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to disable NTCIP?"), TR.get("Confirm Disabled"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								cmsPane.activeTab();
							}
							else
							{
								cmsPane.setNtcipControl("disabled");
							}
						}
					});
					submenu.add(menuItem);
				menuItemAdaptiveBlanking = submenu = new JMenu(TR.get("Blanking Between Pages"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Enable/Disabled Adaptive Blanking"));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					// The labels and the sent values differ: "On" sends "on", "Automatic" sends
					// "true" and "Disabled" sends "off".
					menuItemAdaptiveBlankingForce = menuItem = new JRadioButtonMenuItem(TR.get("On"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						cmsPane.sendConfigurationVariable("Power Saving Mode", "on");
					});

					menuItemAdaptiveBlankingOn = menuItem = new JRadioButtonMenuItem(TR.get("Automatic"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						cmsPane.sendConfigurationVariable("Power Saving Mode", "true");
					});
					
					menuItemAdaptiveBlankingOff = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						cmsPane.sendConfigurationVariable("Power Saving Mode", "off");
					});
					
				menuItemFailsafeBehavior = submenu = new JMenu(TR.get("Fail-Safe Behavior"));
				submenu.setToolTipText(TR.get("Select Fail-Safe behaviors"));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					
					// "Sign Panel Off" sends "off" and "Indicate Failure" sends "on" for the
					// Failsafe Behavior variable.
					menuItemFailsafeOff = menuItem = new JRadioButtonMenuItem(TR.get("Sign Panel Off"));
					menuItem.setToolTipText(TR.get("Fail-Safe condition powers down the sign panel"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("Failsafe Behavior", "off");
					});

					menuItemFailsafeIndicateFailure = menuItem = new JRadioButtonMenuItem(TR.get("Indicate Failure"));
					menuItem.setToolTipText(TR.get("Fail-Safe condition displays small squares on each module to indicate failure"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("Failsafe Behavior", "on");
					});

				menuItemIncrementalPixelFailureDetection = submenu = new JMenu(TR.get("Dynamic Pixel Failure Detection"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control Dynamic Pixel Failure Detection mode"));
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					// Dynamic pixel failure detection sends "always", "optimal" or "off" for the
					// three choices.
					menuItemIPFDAlways = menuItem = new JRadioButtonMenuItem(TR.get("On"));
					menuItem.setToolTipText(TR.get("Continuously perform Dynamic Pixel Failure Detection, regardless of the ambient conditions (if available)."));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "always");
					});
					
					menuItemIPFDOptimal = menuItem = new JRadioButtonMenuItem(TR.get("Automatic"));
					menuItem.setToolTipText(TR.get("Perform Dynamic Pixel Failure Detection when the ambient conditions ensure it is 100% undetectable (if available)."));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "optimal");
					});
					
					menuItemIPFDOff = menuItem = new JRadioButtonMenuItem(TR.get("Off"));
					menuItem.setToolTipText(TR.get("Turn Dynamic Pixel Failure Detection off."));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "off");
					});
					
					
				submenu = new JMenu(TR.get("Pixel Failure Detection Filtering"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the filtering on pixel failure detection reports from the display modules."));
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					
					// "Filtered" sends "on", "Test Mode" sends "test" and "Raw" sends "off" for
					// the PFD Filter variable.
					menuItemPfdFilterOn = menuItem = new JRadioButtonMenuItem(TR.get("Filtered"));
					menuItem.setToolTipText(TR.get("Pixel Failure reports from the modules are filtered"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("PFD Filter", "on");
					});
					
					menuItemPfdFilterTest = menuItem = new JRadioButtonMenuItem(TR.get("Test Mode"));
					menuItem.setToolTipText(TR.get("Pixel Failure reports from the modules are not filtered until the next reboot."));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("PFD Filter", "test");
					});
					
					menuItemPfdFilterRaw = menuItem = new JRadioButtonMenuItem(TR.get("Raw"));
					menuItem.setToolTipText(TR.get("Pixel Failure reports from the modules are unfiltered and reflect transient noise"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("PFD Filter", "off");
					});
				
				
				menuItemScrollingEnabled = submenu = new JMenu(TR.get("Scrolling Messages"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Enable/Disabled Scrolling Messages"));
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					menuItemScrollingEnabledOn = menuItem = new JRadioButtonMenuItem(TR.get("Enabled"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							// Only the solartech build asks for confirmation before enabling
							// scrolling. Other builds enable it directly.
							if (SolartechVsAgile.solartech) {
								LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Confirm Scrolling"),
																						TR.get("WARNING:  The use of scrolling text for the management and/or control of traffic is typically prohibited, "
																									 + "not recommended, and may create extremely dangerous and/or hazardous conditions for motorists.  The owner(s) "
																									 + "and/or operator(s) of this sign assume all responsibility and liability for any and all accidents, injuries "
																									 + "and/or deaths caused by this sign when displaying scrolling text.  Solar Technology, Inc. assumes no liability "
																									 + "whatsoever for any and all accidents, injuries and/or deaths caused by this sign when used to display scrolling "
																									 + "text. Enable scrolling anyway?"),
																						TR.get("Enable Scrolling"), TR.get("Leave Scrolling Disabled"), false, false);
								if (d.queryUser())
									cmsPane.sendConfigurationVariable("Scrolling Enabled", "true");
								else
									menuItemScrollingEnabledOff.setSelected(true);
							}
							else {
								cmsPane.sendConfigurationVariable("Scrolling Enabled", "true");
							}
						}
					});
					menuItemScrollingEnabledOff = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							cmsPane.sendConfigurationVariable("Scrolling Enabled", "false");
						}
					});
				menuItemRadar = submenu = new JMenu(TR.get("Set Radar Units"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the units used by the Radar Gun (MPH/KPH)"));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					menuItemRadarMph = menuItem = new JRadioButtonMenuItem(TR.get("MPH"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to MPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								// On No, the pane's activeTab is called and the radar units are
								// left as they were.
								cmsPane.activeTab();
							}
							else
							{
								cmsPane.setRadarUnits("MPH");
							}
						}
					});
					menuItemRadarKph = menuItem = new JRadioButtonMenuItem(TR.get("KPH"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to KPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								cmsPane.activeTab();
							}
							else
							{
								cmsPane.setRadarUnits("KPH");
							}
						}
					});
				submenu = new JMenu(TR.get("System Reset"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Reset controller to factory settings."));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					menuItem = new JMenuItem(TR.get("Run-Time Counter"));
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the sign's run-timer counter?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								return;
							}
							else
							{
								cmsPane.resetRuntimeCounter();
							}
						}
					});
					submenu.add(menuItem);
					
					menuItem = new JMenuItem(TR.get("Sign Type"));
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear the sign type stored on the controller?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								return;
							}
							else
							{
								cmsPane.resetSignType();
							}
						}
					});
					submenu.add(menuItem);
					menuItem = new JMenuItem(TR.get("Message Library"));
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							// The warning tells the user that resetting the message library also
							// resets the schedules.
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the message library?\n (please note: this will also reset the shedules as well.)"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								return;
							}
							else
							{
								cmsPane.resetMessageLibrary();
							}
						}
					});
					submenu.add(menuItem);
					menuItem = new JMenuItem(TR.get("Schedules"));
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear all schedules and events?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								return;
							}
							else
							{
								cmsPane.resetSchedulesAndEvents();
							}
						}
					});
					submenu.add(menuItem);
					menuItem = new JMenuItem(TR.get("Restore Factory Settings"));
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to restore the factory settings?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								return;
							}
							else
							{
								cmsPane.restoreFactorySettings();
							}
						}
					});
					submenu.add(menuItem);
					menuItem = new JMenuItem(TR.get("Master Reset")); 
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset everything?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								return;
							}
							else
							{
								cmsPane.masterReset();
							}
						}
					});
					submenu.add(menuItem);
					submenu.addSeparator();
					menuItem = new JMenuItem(TR.get("Reprogram Display Modules")); 
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reprogram the modules?"), TR.get("Confirm Reprogram"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								return;
							}
							else
							{
								cmsPane.reprogramDisplayModules();
							}
						}
					});
					submenu.add(menuItem);
				
				menu.addSeparator();
				
				submenu = new JMenu(TR.get("Retrieve Radar Statistics..."));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Retrieve radar statistics stored on the unit."));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					
					menuItem = new JMenuItem(TR.get("Radar Reading Statistics"));
					submenu.add(menuItem);
					cmsMenuItems.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							Log.info("CC3000", "Radar Reading Statistics: asking user for filename.");
							
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							JFileChooser chooser = new JFileChooser();
							chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), "csv"));
							Calendar c = Calendar.getInstance();
							// MONTH is zero-based, hence the +1. The %2d format pads with a space,
							// not a zero, so March 5 of a year gives "2024- 3- 5" in the default
							// name.
							chooser.setSelectedFile(new File(String.format("%s Radar Statistics %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH))));
							int ret = chooser.showSaveDialog(frame);
							// The save dialog only picks the path. The pane retrieves the
							// statistics and writes them to it.
							if (ret==JFileChooser.APPROVE_OPTION)
								cmsPane.retrieveRadarStatistics(chooser.getSelectedFile(), true);
							else
								Log.info("CC3000", "Radar Reading Statistics: user canceled the save dialog.");
						}
					});
					menuItem = new JMenuItem(TR.get("Vehicle Histogram"));
					submenu.add(menuItem);
					cmsMenuItems.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							JFileChooser chooser = new JFileChooser();
							chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), "csv"));
							Calendar c = Calendar.getInstance();
							chooser.setSelectedFile(new File(String.format("%s Vehicle Histogram %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH))));
							int ret = chooser.showSaveDialog(frame);
							if (ret==JFileChooser.APPROVE_OPTION)
								cmsPane.retrieveRadarHistogram(chooser.getSelectedFile(), true);
						}
					});
					menuItem = new JMenuItem(TR.get("Houston Radar Analyzer Data"));
					submenu.add(menuItem);
					cmsMenuItems.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							JFileChooser chooser = new JFileChooser();
							chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), "csv"));
							Calendar c = Calendar.getInstance();
							chooser.setSelectedFile(new File(String.format("%s HR Analyzer Data %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH))));
							int ret = chooser.showSaveDialog(frame);
							if (ret==JFileChooser.APPROVE_OPTION)
								cmsPane.retrieveRadarHRAnalyzer(chooser.getSelectedFile(), true);
						}
					});
					menuItem = new JMenuItem(TR.get("All"));
					submenu.add(menuItem);
					cmsMenuItems.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							JFileChooser chooser = new JFileChooser();
							// "All" asks for a directory, and the pane writes each statistics file
							// into it.
							chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
							if (chooser.showSaveDialog(frame)==JFileChooser.APPROVE_OPTION)
								cmsPane.retrieveRadarAll(chooser.getSelectedFile());
						}
					});
				
				menu.addSeparator();
				
				menuItem = new JMenuItem(TR.get("Set the Unit's Communications Passphrase..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								UnitPasswordDialog d = new UnitPasswordDialog(mainFrame);
								String password = d.getPassword();
								if (password!=null)
								{
									try {
										// The passphrase goes to the unit as its UTF-8 bytes,
										// which is the key material setCommSecret receives.
										byte[] secret = password.getBytes("UTF-8");
										CmsUnitManagementPane p = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
										p.setCommSecret(secret);
									}
									catch (UnsupportedEncodingException ex) {
										alert(TR.get("Unable to translate the password into UTF-8 characters. Please limit the password to ascii characters and numbers."));
									}
								}
							}
						});
						
				menuItem = new JMenuItem(TR.get("Set the Unit's Web Interface Password..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							UnitWebPasswordDialog d = new UnitWebPasswordDialog(mainFrame);
							String username = d.getUsername();
							String password = d.getPassword();
							// Only the username is checked. A null username means the dialog was
							// cancelled, and the password is passed as returned.
							if (username!=null)
							{
								CmsUnitManagementPane p = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								p.setWebPassword(username, password);
							}
						}
					});
				
				menuItem = new JMenuItem(TR.get("Set the Unit's NTCIP/UTMC Password..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
							String password = d.getPassword();
							if (password!=null)
							{
								CmsUnitManagementPane p = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								p.setNtcipCommunityString(password);
							}
						}
					});
				menuItem = menuItemDialASign = new JMenuItem(TR.get("Manage Touch-Tone Control..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane p = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							// The board number is requested before the dialog opens, so its value
							// can arrive while the dialog is shown.
							p.requestConfigurationVariable("Message Board Number");
							new DialASignDialog(frame).manage(p);
						}
					});
				jSeparator = new JSeparator();
				powerComponents.add(jSeparator);
				menu.add(jSeparator);
				submenu = new JMenu(TR.get("I have the power!!!"));
				powerComponents.add(submenu);
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Development options"));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					menuItem = new JMenuItem(TR.get("Get a Standard Configuration Variable..."), KeyEvent.VK_S);
					submenu.add(menuItem);
					menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK));
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									// Offers a fixed list of common variables and preselects the
									// one last chosen, which is kept in preferences.
									final Object selected = JOptionPane.showInputDialog(frame, TR.get("Please input the name of the configuration variable."), TR.get("Config Variable"), JOptionPane.PLAIN_MESSAGE, null, new String[] { "Flashing Beacons", "CPLD Version", "GPS Debug", "GPS Read Count", "Reboot Reason", "System Load Average", "Free System Memory", "Free Memory", } , preferences.get("Last Standard Config Variable User Requested", ""));
									final String setting = (selected!=null) ? selected.toString() : null;
									if (setting!=null)
									{
										preferences.put("Last Standard Config Variable User Requested", setting);
										// The callback is registered under the variable's name
										// before the request is sent, so the reply finds a waiting
										// handler.
										cms.configurationVariableQueue.add(setting, new AugmentedRunnable<String>()
											{
												public void run(String value)
												{
													System.out.println(setting+": "+value);
													info(setting+": "+value);
												}
											});
										cms.requestConfigurationVariable(setting);
									}
								}
							}
						});
					
					menuItem = new JMenuItem(TR.get("Get a Configuration Variable..."), KeyEvent.VK_C);
					submenu.add(menuItem);
					menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.ALT_MASK));
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									// Free-form variable names are remembered separately from the
									// fixed-list choice.
									final String setting = JOptionPane.showInputDialog(frame, TR.get("Please input the name of the configuration variable."), preferences.get("Last Manual Config Variable User Requested", ""));
									if (setting!=null)
									{
										preferences.put("Last Manual Config Variable User Requested", setting);
										cms.configurationVariableQueue.add(setting, new AugmentedRunnable<String>()
											{
												public void run(String value)
												{
													System.out.println(setting+": "+value);
													info(setting+": "+value);
												}
											});
										cms.requestConfigurationVariable(setting);
									}
								}
							}
						});
					
					menuItem = new JMenuItem(TR.get("Set a Configuration Variable..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String setting = JOptionPane.showInputDialog(frame, TR.get("Please input the config/value pair in the form NAME::VALUE (spaces are fine)"));
									if (setting!=null)
									{
										// Expects NAME::VALUE. For example, "Scrolling
										// Enabled::true" sends name "Scrolling Enabled" and value
										// "true".
										String[] nv = setting.split("::");
										cms.sendConfigurationVariable(nv[0], nv[1]);
									}
								}
								else
								{
									JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch the tcpmux debug file."));
								}
							}
						});
					
					menuItem = new JMenuItem(TR.get("Send a Command..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String command = JOptionPane.showInputDialog(frame, TR.get("Please input the command/parameter pair in the form NAME:::::VALUE (spaces are fine)"), preferences.get("Last Manual Command User Sent", ""));
									if (command!=null)
									{
										preferences.put("Last Manual Command User Sent", command);
										try
										{
											// Without the five-colon separator, the whole input is
											// the command and the parameter is empty. For example,
											// "reboot:::::now" sends "reboot" with "now".
											if (command.indexOf(":::::")==-1)
											{
												cms.sendCommand(command, "");
											}
											else
											{
												String[] nv = command.split(":::::");
												cms.sendCommand(nv[0], nv[1]);
											}
										}
										catch (IOException ex)
										{
											Log.error("CC3000", ex);
										}
									}
								}
								else
								{
									JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch the tcpmux debug file."));
								}
							}
						});
					
					submenu.addSeparator();
					
					menuItem = new JMenuItem(TR.get("Fetch a File..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to retrieve"), preferences.get("Default File Download File", ""));
									if (filename!=null)
									{
										preferences.put("Default File Download File", filename);
										cms.fetchFile(filename);
									}
								}
								else
								{
									JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch a file."));
								}
							}
						});
	
					menuItem = new JMenuItem(TR.get("Upload a File..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									// The upload chooser is created once and kept, so it reopens
									// in the last directory used.
									if (uploadFileChooser==null)
									{
										uploadFileChooser = new JFileChooser();
										uploadFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
										uploadFileChooser.setMultiSelectionEnabled(false);
									}
									int ret = uploadFileChooser.showOpenDialog(frame);
									if (ret==JFileChooser.APPROVE_OPTION)
									{
										File f = uploadFileChooser.getSelectedFile();
										// The suggested remote path is the file's name at the
										// root, such as "/update.bin".
										String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to upload"), "/"+f.getName());
										if (filename!=null)
										{
											cms.putFile(filename, f);
										}
									}
								}
								else
								{
									JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to upload a file."));
								}
							}
						});
	
					menuItem = new JMenuItem(TR.get("Set a file executable..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to retrieve"));
									if (filename!=null)
									{
										cms.setFileExecutable(filename);
									}
								}
								else
								{
									JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch a file."));
								}
							}
						});
	
					menuItem = new JMenuItem(TR.get("Delete a File..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to retrieve"));
									if (filename!=null)
									{
										cms.deleteFile(filename);
									}
								}
								else
								{
									JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to delete file."));
								}
							}
						});
	
					menuItem = new JMenuItem(TR.get("Get a file MD5..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified filename to md5:"));
									if (filename!=null)
									{
										cms.getFileMD5(filename);
									}
								}
							}
						});
	
					menuItem = new JMenuItem(TR.get("Get a directory listing..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified directory to list:"));
									if (filename!=null)
									{
										cms.getDirectoryList(filename);
									}
								}
							}
								});
					
					menuItem = new JMenuItem(TR.get("Get a file size..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified directory to list:"));
									if (filename!=null)
									{
										cms.getFileSize(filename);
									}
								}
							}
								});
					
					submenu.addSeparator();
					
					menuItem = new JMenuItem(TR.get("Upgrade to Inhouse Release"));
					cmsMenuItems.add(menuItem);
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									// Both flags are set here. The plain "Check for Updates" below
									// passes false as the second flag.
									cms.checkForUpgrade(true, true);
								}
							}
						});
					
					menuItem = new JMenuItem(TR.get("Apply Upgrade..."));
					cmsMenuItems.add(menuItem);
					submenu.add(menuItem);
	
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									JFileChooser chooser = new JFileChooser();
									chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), "stu"));
									chooser.setCurrentDirectory(new File(preferences.get("Upgrade Directory", ".")));
									int ret = chooser.showOpenDialog(frame);
									if (ret==JFileChooser.APPROVE_OPTION)
									{
										preferences.put("Upgrade Directory", chooser.getCurrentDirectory().getAbsolutePath());
										cms.upgrade(chooser.getSelectedFile());
									}
								}
							}
						});
					
					submenu.addSeparator();
					
					menuItem = new JMenuItem(TR.get("Fetch Debug Log"));
					cmsMenuItems.add(menuItem);
					submenu.add(menuItem);
	
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String setting = JOptionPane.showInputDialog(frame, TR.get("Which log tags do you want to filter:"), lastLogTagUserRequested);
									// The last answer is remembered even when it is null, so a
									// cancelled prompt clears the suggestion for the next time.
									lastLogTagUserRequested = setting;
									if (setting!=null)
									{
										// Tags are comma separated, taken from offset 0, at any
										// log level.
										cms.fetchDebugLog(0, setting.split(","), Log.LEVEL_ANY);
									}
								}
							}
						});
					menuItem = new JMenuItem(TR.get("Fetch Forensic Log"));
					cmsMenuItems.add(menuItem);
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String limit = JOptionPane.showInputDialog(frame, TR.get("Enter a limit on the number of logs to retrieve:"), lastForensicLogLimitUserRequested);
									lastForensicLogLimitUserRequested = limit;
									// A cancelled prompt fetches nothing. An empty answer means
									// limit 0.
									if (limit!=null)
									{
										if (limit.length()>0)
											cms.fetchForensicLog(Integer.parseInt(limit));
										else
											cms.fetchForensicLog(0);
									}
								}
							}
						});
					
					menuItem = new JMenuItem(TR.get("Fetch PFD Report"));
					cmsMenuItems.add(menuItem);
					submenu.add(menuItem);
					
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								final CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									try
									{
										cms.fetchFile("/var/log/pfd_history.dat", new AugmentedRunnable<InfoFileManagementPacket>()
												{
													public void run(InfoFileManagementPacket packet)
													{
														InfoFileManagementPacket p = packet;
														byte[] data = p.getData();
														
														// Module size is the board size divided by the
														// module count. For example, a 96-wide board with 4
														// modules per row gives 24-pixel modules.
														final PixelFailureVisualizer v = new PixelFailureVisualizer(frame, cms.boardWidth, cms.boardHeight, cms.boardWidth/cms.modulesPerRow, cms.boardHeight/cms.rowCount, data);
														// The visualizer is shown only when the history file
														// produced some data.
														if (!v.isEmpty)
															v.show(cms);
													}
												});
									}
									catch (Exception ex)
									{
										Log.warn("CC3000", ex);
									}
								}
							}
						});
					submenu.addSeparator();
					
					menuItem = new JMenuItem(TR.get("Clear Debug Log"));
					cmsMenuItems.add(menuItem);
					submenu.add(menuItem);
	
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									try
									{
										cms.clearDebugLog();
									}
									catch (Exception ex)
									{
										Log.warn("CC3000", ex);
									}
								}
							}
						});
					
					menuItem = new JMenuItem(TR.get("Clear Local Unit Data Cache"));
					cmsMenuItems.add(menuItem);
					submenu.add(menuItem);
	
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									cms.clearLocalCache();
								}
							}
						});
					menuItem = new JMenuItem(TR.get("Clear Password From Unit"));
					cmsMenuItems.add(menuItem);
					submenu.add(menuItem);
					menuItem.addActionListener(event -> {
						CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						if (cms!=null)
						{
							// The signed-in account is passed along with the request to remove the
							// unit's password.
							cms.removeUnitPassword(solarnetAccount);
						}						
					});
			menu.addSeparator();
			menuItem = new JMenuItem(TR.get("Check for Updates"));
			cmsMenuItems.add(menuItem);
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						if (cms!=null)
						{
							cms.checkForUpgrade(true, false);
						}
					}
				});
			if (SolartechVsAgile.solartech) {
				menu.addSeparator();
				
				menuItem = new JMenuItem(TR.get("Provision Unit..."));
				cmsMenuItems.add(menuItem);
				menu.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (cms!=null)
							{
								cms.launchProvisionDialog();
							}
						}
					});
				
				menuItem = new JMenuItem(TR.get("Install Add-On Keyboard..."));
				cmsMenuItems.add(menuItem);
				menu.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (cms!=null)
							{
								JFileChooser chooser = new JFileChooser();
								chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Add-On Keyboard"), "kbd"));
								chooser.setCurrentDirectory(new File(preferences.get("Keyboard Add-On Directory", ".")));
								int ret = chooser.showOpenDialog(frame);
								if (ret==JFileChooser.APPROVE_OPTION)
								{
									preferences.put("Keyboard Add-On Directory", chooser.getCurrentDirectory().getAbsolutePath());
									cms.installKeyboard(chooser.getSelectedFile());
								}
							}
						}
					});
			}
			menu.addSeparator();
			
			menuItem = new JMenuItem(TR.get("Disconnect & Close"));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						CmsUnitManagementPane pane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						// The unit is disconnected first, then its tab is closed.
						pane.disconnect();
						pane.close();
					}
				});
			
			menu.addSeparator();
			menuItem = new JMenuItem(TR.get("Reboot Unit"));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reboot the unit?"), TR.get("Confirm Reboot"), JOptionPane.YES_NO_OPTION);
						// Only Yes reboots. A missing unit is reported only after the user has
						// confirmed.
						if (ret == JOptionPane.YES_OPTION)
						{
							CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (cms!=null)
							{
								cms.rebootUnit();
							}
							else
							{
								JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to reboot it."));
							}
						}
					}
				});
		
			// Fill rest of menu bar with glue
			menuBar.add(Box.createHorizontalGlue());
			menu = new JMenu(TR.get("Help"));
			menu.getAccessibleContext().setAccessibleDescription(TR.get("Get Help."));
			menuBar.add(menu);
			
			menuItem = new JMenuItem(TR.get("Command Center Tutorial"));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try {
							// Open the default web browser to the Command Center tutorial
						Desktop.getDesktop().browse(new URI("http://vendor.example/command-center/Command_Center_Tutorial.html"));
					}
					catch (Exception | Error ex) {
						Log.warn("CC3000", ex);
					}
				}
			});
			
			menuItem = new JMenuItem(TR.get("Full Command Center User's Manual"));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try {
							// Open the default web browser to the Command Center manual
						Desktop.getDesktop().browse(new URI("http://vendor.example/wp-content/uploads/Command-Center-Manual.pdf"));
					}
					catch (Exception | Error ex) {
						Log.warn("CC3000", ex);
					}
				}
			});
				
			menu.add(new JSeparator());
			
			menuItem = new JMenuItem(TR.get("About..."));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					// The About text is HTML so the line breaks render. It reports the live thread
					// count at the moment it is opened.
					JOptionPane.showMessageDialog(mainFrame, new StringBuilder()
																							.append("<html>")
																							.append(APP_NAME)
																							.append(TR.get(" version "))
																							.append("1.1.7-inhouse3")
																							.append("<br>(Java version ")
																							.append(System.getProperty("java.version"))
																							.append(")<br>")
																							.append(Thread.activeCount())
																							.append(" active threads.</html>")
																							.toString(), TR.get("About ") + APP_NAME, JOptionPane.INFORMATION_MESSAGE);
				}
			});
			
			JButton eb = new JButton(TR.get("Exit"));
			eb.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					System.exit(0);
				}
			});
			// Called after every SolarNet item exists, so the account-based adjustments can reach
			// all of them.
			setSolarNetMenuBasedOnAccount();
			return menuBar;
		}
}
