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
import com.seltanex.protocols.solarnetcontrol.MsgConnectionProtocolStats;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneDemoManager;
import com.seltanex.solarnet.StatusMessage;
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
import java.util.Map;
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
 * Main window controller. Besides building the menu bar it also serves as the CMS manager, the
 * unit comparator, the operating environment, the tab change listener and the disconnect listener.
 */
public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
    public static String APP_NAME;
    public static String CMS_NAME;
    public static boolean SMARTZONE = false;
    
    static JFrame frame;
    public JFrame mainFrame;
    
    JTabbedPane mainTabs;
    public OrganizationManagementPage organizationsPage;
    
    JFileChooser uploadFileChooser;
    
    private JMenu cmsUnitMenu;
    private final ArrayList<JMenuItem> cmsMenuItems = new ArrayList<JMenuItem>();
    public JMenuItem intensityCurveMenuItem;
    public JMenuItem menuItemNtcip, menuItemRadar, menuItemModuleTest;
    public JMenuItem menuItemNtcipOn, menuItemNtcipOff, menuItemNtcipDisabled;
    public JMenuItem menuItemRadarKph, menuItemRadarMph;
    public JMenuItem menuItemModuleType;
    public JMenuItem menuItemPowerConservation;
    public JMenuItem menuItemDisplayHistory;
    public JMenuItem menuItemV3, menuItemV4, menuItemV5, menuItemV3HD, menuItemV4HD, menuItemV6_19, menuItemV6_38;
    public JMenuItem menuItemFontSet;
    public JMenuItem menuSignPanelManagement;
    public JMenuItem menuItemFontUS, menuItemFontUSPowerMiser, menuItemFont3Line, menuItemFontAgile, menuItemFontInternational, menuItemFontMTO, menuItemFontCanadian, menuItemFontMTQ, menuItemFontQuebec;
    public JMenuItem menuItemInterfaceLanguage;
    public JMenuItem menuItemDialASign;
    public JMenuItem menuItemPhotocell;
    public JMenuItem menuItemBatteryOffset;
    public JMenuItem menuItemPhotocellOverride;
    public JMenuItem menuItemFlashingBeacons, menuItemFlashingBeaconsOn, menuItemFlashingBeaconsAuto, menuItemFlashingBeaconsOff;
    
    public JMenuItem menuItemIncrementalPixelFailureDetection, menuItemIPFDAlways, menuItemIPFDOptimal, menuItemIPFDOff;

    public JMenuItem menuItemLanguageEnglish, menuItemLanguageSpanish, menuItemLanguageFrench, menuItemLanguageGerman, menuItemLanguageDutch, menuItemLanguagePortuguese;

    // Adaptive Blanking is shown as "Blanking Between Pages"
    public JMenuItem menuItemAdaptiveBlanking, menuItemAdaptiveBlankingOn, menuItemAdaptiveBlankingForce, menuItemAdaptiveBlankingOff;
    public JMenuItem menuItemScrollingEnabled, menuItemScrollingEnabledOn, menuItemScrollingEnabledOff;
    public JMenuItem organizationSettingsMenuItem;
    public JMenuItem commandCenterReleaseNotesMenuItem;

    public JMenuItem menuItemPfdFilterOn, menuItemPfdFilterTest, menuItemPfdFilterRaw;

   
    public JMenuItem solarnetTermsOfServiceMenuItem;
    
    public JMenuItem developmentReleasesMenuItem, developmentPreReleasesMenuItem;
    
    public JMenuItem tmpSmartzoneMenuItem; // writes the SmartZone marker file
   
    public JMenuItem menuItemFailsafeBehavior, menuItemFailsafeOff, menuItemFailsafeIndicateFailure;
    
    private String lastLogTagUserRequested = "";
    protected String lastForensicLogLimitUserRequested = "0";
    
    public JMenu solarnetMenu;

    OrganizationSettingsDialog organizationSettingsDialog = null;

    Map<String,Integer> currentNonDefaultLogLevels = null;

    static final File f;

    static CommandCenter controlCenter;

    private SolarNetLogDialog solarnetLogDialog;

    public static Preferences preferences;

    public volatile ServerCredential serverCredential;
    
    private final ArrayDeque<ServerCredential> credentialQueue = new ArrayDeque<ServerCredential>();
    private final ArrayDeque<AugmentedRunnable<MsgResponse>> messageResponseQueue = new ArrayDeque<AugmentedRunnable<MsgResponse>>();

    private JMenuItem logoutMenuItem;
    
    public static volatile CarrierControlProtocol carrierControlProtocol;

    public OrganizationPerformanceReportDialog reportDialog;

    public UnitDisplayHistoryDialog displayDialog;
    
    /**
     * Builds the whole menu bar. The menus are Application, Organization, the CMS unit menu and
     * Help. Fields used later for enabling, selection and visibility are filled in here, so this
     * must run before any code reads those fields. The account-based visibility pass runs last,
     * after every item exists.
     */
    public JMenuBar createMenuBar()
    {
        JMenuItem menuItem;
        JMenu menu, submenu;
        // Create the menu bar.
        JMenuBar menuBar = new JMenuBar();
        
        
        /****************************************************
         * The Application Menu
         ****************************************************/
        {
            // Build the Application menu.
            menu = new JMenu(TR.get("Application"));
            menu.getAccessibleContext().setAccessibleDescription(
                    "Save and Load Messages.");
            menuBar.add(menu);
                        
            submenu = new JMenu(TR.get("Log-In"));
            menu.add(submenu);
            
            menuItem = new JMenuItem(TR.get("Log In as Temporary User"));
            menuItem.setToolTipText(TR.get("Allows one to log-in as a different user in the current organization."));
            submenu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                SolarNetLoginDialog d = new SolarNetLoginDialog();

                d.getLogin(serverCredential.organization, serverCredential.username, serverCredential.password, false);
                if (!d.canceled) {
                    String org = d.getOrganization();
                    String user = d.getUsername();
                    String pass = d.getPassword();

                    // Runs when the server answers the authenticate request. The previous
                    // credential is pushed and the new one adopted only on success, so a failed
                    // login leaves the current identity and the stack unchanged.
                    AugmentedRunnable<MsgResponse> r = new AugmentedRunnable<MsgResponse>() {
                        public void run(MsgResponse o) {
                            if (o.success) {
                                // push adds to the front and the log-out handler uses pollFirst,
                                // so switches unwind last-in first-out. Two nested temporary
                                // logins take two log-outs to return to the original user.
                                credentialQueue.push(serverCredential);
                                final ServerCredential credential = new ServerCredential();
                                credential.organization = org;
                                credential.username = user;
                                credential.password = pass;
                                serverCredential = credential;
                                solarnetAccount = o.account;
                                logoutMenuItem.setVisible(true);
                                adaptToNewAccount();
                            } else {
                                alert(new StringBuilder(TR.get("Unable to log in:")).append(" ").append(o.reason).toString());
                            }
                        }
                    };

                    MsgAuthenticate msg = new MsgAuthenticate();
                    msg.organization = org;
                    msg.username = user;
                    msg.password = pass;

                    try {
                        // The response handler is queued before the message is sent, so it is
                        // already waiting when the reply arrives. If sending throws, the handler
                        // stays queued.
                        messageResponseQueue.add(r);
                        solarnetControlProtocol.sendMessage(msg);
                    } catch (IOException ex) {
                        Log.error("CC3000", ex);
                        alert(TR.get("Error sending log-in request"));
                    }
                }
            });

            menuItem = logoutMenuItem = new JMenuItem(TR.get("Log Out Temporary User"));
            menuItem.setToolTipText(TR.get("Switches back to the user / organization prior to a user / organization switch."));
            submenu.add(menuItem);
            menuItem.setVisible(false);
            menuItem.addActionListener((ActionEvent ev) -> {
                // pollFirst returns null when the stack is empty; the null check below then makes
                // the click do nothing.
                ServerCredential cred = credentialQueue.pollFirst();
                // Visibility is updated as soon as the credential is popped, before the server
                // replies. It is updated again after a successful reply.
                logoutMenuItem.setVisible(!credentialQueue.isEmpty());
                if (cred != null) {
                    String org = cred.organization;
                    String user = cred.username;
                    String pass = cred.password;

                    AugmentedRunnable<MsgResponse> r = new AugmentedRunnable<MsgResponse>() {
                        public void run(MsgResponse o) {
                            if (o.success) {
                                // Only on success does the popped credential become current. On
                                // failure it has already left the stack and is not put back.
                                serverCredential = cred;
                                solarnetAccount = o.account;
                                logoutMenuItem.setVisible(!credentialQueue.isEmpty());
                                adaptToNewAccount();
                            } else {
                                alert(new StringBuilder(TR.get("Unable to log in:")).append(" ").append(o.reason).toString());
                            }
                        }
                    };

                    MsgAuthenticate msg = new MsgAuthenticate();
                    msg.organization = org;
                    msg.username = user;
                    msg.password = pass;

                    try {
                        messageResponseQueue.add(r);
                        solarnetControlProtocol.sendMessage(msg);
                    } catch (IOException ex) {
                        Log.error("CC3000", ex);
                        alert(TR.get("Error sending log-in request"));
                    }
                }
            });
            
            submenu.add(new JSeparator());
            
            menuItem = new JMenuItem(TR.get("Reset Log-In Credentials"));
            submenu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                // Only an explicit No keeps the credentials. Yes, and closing the dialog (which
                // returns CLOSED_OPTION, not NO_OPTION), both clear them.
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to forget your login credentials?"), TR.get("Forget Login Credentials"), JOptionPane.YES_NO_OPTION)!=JOptionPane.NO_OPTION) {
                    preferences.remove("SolarNet Organization");
                    preferences.remove("SolarNet Username");
                    preferences.remove("SolarNet Password");
                    // The flag is cleared as well as the keys, so the stored login is not
                    // repopulated.
                    preferences.putBoolean("Remember SolarNet Login", false);
                }
            });
            menu.add(new JSeparator());
        }
        
        /****************************************************
         * Set Language
         ****************************************************/
        {
            
            // submenu is reused here as the language menu. It is added to the Application menu,
            // which menu still refers to.
            menuItemInterfaceLanguage = submenu = new JMenu(TR.get("Set Language"));
            submenu.getAccessibleContext().setAccessibleDescription(
                    TR.get("Set the language used in the application interface."));
            menu.add(submenu);
            
            
            // The button group makes the language items mutually exclusive radio buttons. The
            // second argument to TR.get is passed as given.
            ButtonGroup buttonGroup = new ButtonGroup();

            menuItem = menuItemLanguageEnglish = new JRadioButtonMenuItem(TR.get("English", "english"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(ev -> setInterfaceLanguage("english") );

            menuItem = menuItemLanguageSpanish = new JRadioButtonMenuItem(TR.get("Spanish", "spanish"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(ev -> setInterfaceLanguage("spanish") );

            menuItem = menuItemLanguageFrench = new JRadioButtonMenuItem(TR.get("French", "french"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(ev -> setInterfaceLanguage("french") );

            menuItem = menuItemLanguagePortuguese = new JRadioButtonMenuItem(TR.get("Portuguese", "portuguese"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(ev -> setInterfaceLanguage("portuguese") );

            menuItem = menuItemLanguageDutch = new JRadioButtonMenuItem(TR.get("Dutch", "dutch"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(ev -> setInterfaceLanguage("dutch") );

            menuItem = menuItemLanguageGerman = new JRadioButtonMenuItem(TR.get("German", "german"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(ev -> setInterfaceLanguage("german") );
            
            menu.add(new JSeparator());
        }
        
        /****************************************************
         * Terms and Conditions
         ****************************************************/
        {
            menuItem = new JMenuItem(TR.get("Terms and Conditions"));
            menu.add(menuItem);
            menuItem.addActionListener((java.awt.event.ActionEvent e) -> {
                try {
                    MsgSetTermsAndConditions msg = new MsgSetTermsAndConditions();
                    msg.query = true;
                    // The SmartZone flag is sent with the query so the server can choose which
                    // terms apply.
                    msg.smartzone = SMARTZONE;
                    carrierControlProtocol.send(msg);
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            });
        }
        
        /****************************************************
         * Release Notes
         ****************************************************/
        {
            menuItem = new JMenuItem(TR.get("Release Notes"));
            menu.add(menuItem);
            menuItem.addActionListener((java.awt.event.ActionEvent e) -> {
                try {
                    MsgRevisionNotes msg = new MsgRevisionNotes();
                    msg.query = true;
                    carrierControlProtocol.send(msg);
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            });
        }
        
        /****************************************************
         * Check for Updates
         ****************************************************/
        {
            menuItem = new JMenuItem(TR.get("Check for updates"));
            menu.add(menuItem);
            // The update check runs on its own thread so the Swing event thread is not blocked
            // while it works.
            menuItem.addActionListener((ActionEvent ev) -> new Thread() {
                @Override
                public void run()
                {
                    checkForApplicationUpdates(true);
                }
            }.start() );
            
            
            developmentPreReleasesMenuItem = new JCheckBoxMenuItem(TR.get("Use Development Pre-Releases"));
            developmentPreReleasesMenuItem.setSelected(preferences.getBoolean("Command Center Use Pre-Release Upgrades", false));

            menu.add(developmentPreReleasesMenuItem);
            // Pre-release and development releases are mutually exclusive. Checking one unchecks
            // the other and writes false to the other's preference. Unchecking leaves the other
            // alone.
            developmentPreReleasesMenuItem.addActionListener(e -> {
                System.out.println("Setting PREF_USE_CC_PRE_RELEASES to " + developmentPreReleasesMenuItem.isSelected());
                preferences.putBoolean("Command Center Use Pre-Release Upgrades", developmentPreReleasesMenuItem.isSelected());
                if(developmentPreReleasesMenuItem.isSelected()) {
                    developmentReleasesMenuItem.setSelected(false);
                    preferences.putBoolean("Command Center Use Development Upgrades", false);
                }
            });
            
            developmentReleasesMenuItem = new JCheckBoxMenuItem(TR.get("Use Development Releases"));
            developmentReleasesMenuItem.setSelected(preferences.getBoolean("Command Center Use Development Upgrades", false));
                       
            menu.add(developmentReleasesMenuItem);
            // This mirrors the pre-release handler: checking development releases clears the
            // pre-release check box and its preference.
            developmentReleasesMenuItem.addActionListener(e -> {
                System.out.println("Setting PREF_USE_CC_INHOUSE_RELEASES to " + developmentReleasesMenuItem.isSelected());
                preferences.putBoolean("Command Center Use Development Upgrades", developmentReleasesMenuItem.isSelected());
                if(developmentReleasesMenuItem.isSelected()) {
                    developmentPreReleasesMenuItem.setSelected(false);
                    preferences.putBoolean("Command Center Use Pre-Release Upgrades", false);
                }
            });

            // Writes a marker file into the current working directory. It only takes effect after
            // a restart, as the message says.
            tmpSmartzoneMenuItem = new JMenuItem("Enable SmartZone");
            menu.add(tmpSmartzoneMenuItem);
            tmpSmartzoneMenuItem.addActionListener(e -> {
                try {
                    FileUtils.writeFile(new File("smartzone_dev.go"), "Go SmartZone!");
                    info("Configured Command Center to be SmartZone. Please restart Command Center.");
                } catch (Exception e1) {
                    Log.error("CC3000", e1);
                    alert("Unable to write SmartZone file: " + e1);
                }
            });
        }
        
        /****************************************************
         * Exit
         ****************************************************/
        {
            menu.add(new JSeparator());

            menuItem = new JMenuItem(TR.get("Exit"));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                handleClosing();
            });
        }
        
        
        /****************************************************
         * The SolarNet menu
         ****************************************************/
        {
            // Build the Organization menu
            menu = solarnetMenu = new JMenu(new StringBuilder(" ").append(TR.get("Organization")).toString());
            menu.getAccessibleContext().setAccessibleDescription(
                    TR.get("Manage settings on the SolarNet server."));
            menuBar.add(menu);
        

            menuItem = organizationSettingsMenuItem = new JMenuItem(TR.get("Organization Settings..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                // A new dialog is built for each click and given the current settings. The field
                // is cleared once show returns, so it is non-null only while the dialog is open.
                organizationSettingsDialog = new OrganizationSettingsDialog(frame);
                organizationSettingsDialog.currentSettings(organizationSettings );
                organizationSettingsDialog.show();
                organizationSettingsDialog = null;
            } );
            
            menuItem = new JMenuItem(TR.get("My Account..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                // The account stores the notification window in milliseconds and the dialog takes
                // seconds, so 300000 ms is shown as 300. Integer division drops any remainder
                // below one second.
                MySolarnetAccountDialog d = new MySolarnetAccountDialog(frame, solarnetAccount.fullName, solarnetAccount.email, solarnetAccount.notificationWindowMillis/1000);
                MsgUserAccount modification = d.getSomething(null);
                // A null modification means the user canceled. In that case the local account is
                // not touched.
                if (modification != null) {
                    solarnetAccount.fullName = modification.fullName;
                    solarnetAccount.email = modification.email;
                    solarnetAccount.password = modification.password;
                    solarnetAccount.notificationWindowMillis = modification.notificationWindowMillis;
                    try {
                        // The whole updated account is sent through the create-account message.
                        // The local fields are changed before the send, so they keep the new
                        // values even if the send fails.
                        solarnetControlProtocol.sendMessage(new MsgCreateAccount(solarnetAccount));
                    } catch (Exception ex) {
                        Log.warn("CC3000", ex);
                    }
                }
            });
            
            menuItem = solarnetLogsMenuItem = new JMenuItem(TR.get("Logs..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                try {
                    // The log dialog is created lazily once and then reused for later clicks.
                    if (solarnetLogDialog == null) solarnetLogDialog = new SolarNetLogDialog(mainFrame);
                    solarnetLogDialog.viewLogs(controlCenter);
                } catch (Exception ex) {
                    Log.error("CC3000", ex);
                }
            });
            
            menuItem = solarnetLibraryBoardMenuItem = new JMenuItem(TR.get("Library Display Panel..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                try {
                    // The dialog is created once. The library description query, including font
                    // families, goes out before the dialog is shown so the reply can fill it.
                    if (libraryDisplayPanelConfigurationDialog == null) libraryDisplayPanelConfigurationDialog = new LibraryDisplayPanelConfigDialog(frame);
                    MsgLibraryDescription msg = new MsgLibraryDescription();
                    msg.query = true;
                    msg.availableFontFamilies = true;
                    solarnetControlProtocol.sendMessage(msg);
                    libraryDisplayPanelConfigurationDialog.show(this);
                } catch (Exception ex) {
                    Log.error("CC3000", ex);
                }
            });
            
            menu.add(new JSeparator());

            menuItem = new JMenuItem(TR.get("Export Units to Text..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                Log.info("CC3000", "Starting CSV export wizard");

                try {
                    // Exports every asset currently known to the client for the current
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
                msg.isRequest(true);
                try {
                    carrierControlProtocol.send(msg);
                } catch (IOException ex) {
                    Log.warn("CC3000", ex);
                }
            });
            
            menuItem = new JMenuItem(TR.get("Software Version Report"));
            // Items in powerComponents get separate visibility handling from the other
            // Organization items.
            powerComponents.add(menuItem);
            menu.add(menuItem);
            menuItem.addActionListener(e -> {
                MsgGetReleasedTRAFIXVersions msg = new MsgGetReleasedTRAFIXVersions();
                msg.isRequest(true);
                try {
                    carrierControlProtocol.send(msg);
                } catch (IOException ex) {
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
                    // The report is scoped to the organization currently selected in this client.
                    msg.organizationID = currentSolarNetOrganizationID;
                    msg.organizationName = currentSolarNetOrganizationName;
                    carrierControlProtocol.send(msg);
                } catch (Exception ex) {
                    Log.warn("CC3000", ex);
                }
            });
            
            // The connectedness report appears only if the development marker file exists when the
            // menu is built. Creating the file later has no effect until the menu is rebuilt.
            File devFile = new File("ctl_devel.txt");
            if (devFile.exists()) {
                menuItem = new JMenuItem(TR.get("Unit Connectedness Report"));
                menu.add(menuItem);
                menuItem.addActionListener((ActionEvent ev) -> {
                    Log.info("CC3000", "Requesting the connectedness report");

                    MsgConnectednessHistory msg = new MsgConnectednessHistory();
                    msg.query = true;
                    // The window is one hour in milliseconds: 60*60*1000 = 3,600,000.
                    msg.window = 60*60*1000L;
                    msg.summaryOnly = true;
                    // Null unit and organization, with summaryOnly, ask for the summary without
                    // limiting it to one unit or organization.
                    msg.unit = null;
                    msg.organization = null;

                    try {
                        solarnetControlProtocol.sendMessage(msg);
                    } catch (Exception | Error ex) {
                        warn(ex);
                    }
                });
                
            }

            menu.add(new JSeparator());

            menuItem = solarnetStatusMessageMenuItem = new JMenuItem(TR.get("Set Command Center Status Message"));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                // The editor is prefilled with the current status text, or left empty if there is
                // no status message.
                final LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Status Message"), (statusMessage != null) ? statusMessage.message : "", TR.get("Set Status"), TR.get("Cancel"), true, true);
                if (d.queryUser()) {
                    // A new StatusMessage is created for each set, stamped with the current time.
                    final MsgSetStatusMessage msg = new MsgSetStatusMessage(new StatusMessage());
                    msg.message.creationDate = System.currentTimeMillis();
                    msg.message.message = d.getText();
                    try {
                        carrierControlProtocol.send(msg);
                    } catch (Exception ex) {
                        Log.error("CC3000", ex);
                        alert(TR.get("Unable to set status message."));
                    }
                } else {
                    System.out.println("Cancel!");
                }
            });

            menuItem = solarnetClearStatusMessageMenuItem = new JMenuItem(TR.get("Clear Command Center Status Message"));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent e) -> {
                try {
                    // Clearing reuses the current message and sets its expiration to now instead
                    // of sending an empty message.
                    MsgSetStatusMessage msg = new MsgSetStatusMessage(statusMessage);
                    msg.message.expirationDate = System.currentTimeMillis();
                    carrierControlProtocol.send(msg);
                    info("Cleared the current status message");
                } catch (Exception ex) {
                    Log.error("CC3000", ex);
                    alert(TR.get("Unable to clear status message"));
                }
            });

            menuItem = solarnetTermsOfServiceMenuItem = new JMenuItem(TR.get("Set Command Center Terms of Service"));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent e) -> {
                // The terms editor always opens empty; existing terms are not loaded into it.
                final LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Terms of Service"), "", TR.get("Set Terms"), TR.get("Cancel"), false, true);
                if (d.queryUser()) {
                    final MsgSetTermsAndConditions msg = new MsgSetTermsAndConditions();
                    msg.query = false;
                    msg.terms = d.getText();
                    msg.smartzone = SMARTZONE;
                    try {
                        carrierControlProtocol.send(msg);
                    } catch (Exception ex) {
                        Log.warn("CC3000", ex);
                        alert("Unable to set Terms of Service: " + ex);
                    }
                }
            });

            menuItem = commandCenterReleaseNotesMenuItem = new JMenuItem(TR.get("Enter Release Notes"));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent e) -> {
                // The first line of the text is the version and everything after the first newline
                // is the notes. For "1.2.0-inhouse1\nFixed scrolling" the version is
                // "1.2.0-inhouse1" and the notes are "Fixed scrolling".
                final LargeOptionDialog d = new LargeOptionDialog(frame,
                        TR.get("Editing Release Notes"), "1.2.0-inhouse1\n",
                        TR.get("Commit"), TR.get("Cancel"), true, true);
                // The caret is placed after the prefilled version line so typing starts on the
                // notes line.
                d.setCaretAtEnd();
                if (d.queryUser()) {
                    String s = d.getText();
                    int n = s.indexOf('\n');
                    String version = s.substring(0, n);
                    String notes = s.substring(n+1);
                    final MsgRevisionNotes msg = new MsgRevisionNotes();
                    msg.setNotes = true;
                    msg.version = version;
                    msg.notes = notes;
                    try {
                        carrierControlProtocol.send(msg);
                    } catch (Exception ex) {
                        Log.warn("CC3000", ex);
                        alert("Unable to set Release Notes: " + ex);
                    }
                }
            });

            // The SmartZone items are added only when the SmartZone flag is set at build time.
            if (SMARTZONE) {
                menuItem = new JMenuItem("Manage SmartZone Demos");
                menu.add(menuItem);
                menuItem.addActionListener(e -> {
                    try {
                        MsgOrganizationList.Organization organizations[] = null;
                        // Managing demos needs an account that can create organizations and an
                        // organizations page that already exists. Otherwise the user is told to
                        // log in with that permission.
                        if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null) {
                            organizations = controlCenter.organizationsPage.getOrganizationList();
                            
                            demoCreator = new SmartZoneDemoManager(frame, organizations);
                        } else {
                            alert("Please log in with organization creation permissons to manage SmartZone demos.");
                        }
                    } catch (Exception | Error ex) {
                        Log.warn("CC3000", ex);
                    }
                });
                
                // The power-user items are built only when App.hasThePower is true at build time.
                if(App.hasThePower) {
                    menuItem = new JMenuItem("Performance Report");
                    powerComponents.add(menuItem);
                    menu.add(menuItem);
                    menuItem.addActionListener((ActionEvent ev) -> {
                        Log.info("CC3000", "Starting Performance Report");
                        try {
                            reportDialog = new OrganizationPerformanceReportDialog(this, frame, getAssets().values());
                        } catch (Exception ex) {
                            Log.error("CC3000", ex);
                        }
                    } );
                }
                
                if(App.hasThePower) {
                    menuItem = new JMenuItem("Protocol Connection Report");
                    powerComponents.add(menuItem);
                    menu.add(menuItem);
                    menuItem.addActionListener((ActionEvent ev) -> {
                        Log.info("CC3000", "Starting Protocol Report Here");
                        try {
                            // There are 24*60*60*1000 = 86,400,000 ms in a day, which fits in an
                            // int before it is widened to long. Seven days is 604,800,000 ms.
                            long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
                            MsgConnectionProtocolStats msg = new MsgConnectionProtocolStats();
                            msg.query = true;
                            msg.window = MILLISECONDS_PER_DAY * 7;
                            msg.internalReport = true;
                            msg.debug = true;
                            try {
                                solarnetControlProtocol.sendMessage(msg);
                            } catch (Exception | Error ex) {
                                Log.error("CC3000", "Failed to request connection protocol stats", ex);
                            }
                        } catch (Exception ex) {
                            Log.error("CC3000", ex);
                        }
                        
                    } );
                }

            }

            // The separator goes into powerComponents too, so it can be hidden with the items
            // below it.
            JSeparator jSeparator = new JSeparator();
            powerComponents.add(jSeparator);
            menu.add(jSeparator);
            
            menuItem = new JMenuItem(TR.get("Find Unit..."));
            powerComponents.add(menuItem);
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                // The find-unit dialog is created on first use and reused afterwards.
                if (findUnitDialog == null) findUnitDialog = new FindUnitDialog(this);
                findUnitDialog.show();
            } );

            menuItem = new JMenuItem(TR.get("Debug Logs..."));
            powerComponents.add(menuItem);
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                try {
                    MsgGetDebugLogs msg = new MsgGetDebugLogs();
                    // The debug log window is one day: 1000*60*60*24 = 86,400,000 ms.
                    msg.window = 1000L*60*60*24;
                    carrierControlProtocol.send(msg);
                } catch (Exception ex) {
                    Log.error("CC3000", ex);
                }
            });
            
            submenu = new JMenu(TR.get("Send Debug Command"));
            submenu.getAccessibleContext().setAccessibleDescription(
                    TR.get(""));
            menu.add(submenu);
            powerComponents.add(submenu);
            
            menuItem = new JMenuItem(TR.get("Dump All Stacks"));
            submenu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.dumpAllStacks = true;
                    carrierControlProtocol.send(msg);
                } catch (IOException ex) {
                    Log.error("CC3000", ex);
                }
            } );
            
            menuItem = new JMenuItem(TR.get("Count MessageBoard Active Connectors"));
            submenu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.countActiveConnectingThreads = true;
                    carrierControlProtocol.send(msg);
                } catch (IOException ex) {
                    Log.error("CC3000", ex);
                }
            } );
            
            menuItem = new JCheckBoxMenuItem(TR.get("Debug SolarTrak Monitor"));
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    // The check box state after the click is sent directly: checked turns
                    // SolarTrak debugging on and unchecked turns it off.
                    msg.debugSolarTrak = ((JCheckBoxMenuItem) e.getSource()).isSelected();
                    carrierControlProtocol.send(msg);
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            });
            
            menuItem = new JCheckBoxMenuItem(TR.get("Debug Inter-server Communication"));
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.debugServerConnections = ((JCheckBoxMenuItem) e.getSource()).isSelected();
                    carrierControlProtocol.send(msg);
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            });
            
            menuItem = new JCheckBoxMenuItem("Debug an organization");
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.debugOrganization = true;
                    // A canceled input dialog leaves the organization name null, and the message
                    // is still sent.
                    msg.organizationName = JOptionPane.showInputDialog("What is the name of the organization?");
                    carrierControlProtocol.send(msg);
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            });
            
            
            submenu.addSeparator();
            
            menuItem = new JMenuItem(TR.get("Set Log Levels"));
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    // The dialog gets the log levels currently known to differ from the defaults,
                    // plus the protocol used to send changes.
                    LogLevelControlDialog dialog = new LogLevelControlDialog(frame, currentNonDefaultLogLevels, carrierControlProtocol);
                    dialog.show();
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            });
            
            submenu.addSeparator();
            
            menuItem = new JMenuItem(TR.get("Regenerate Interchange Unit Reports"));
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.regenerateInterchangeReports = true;
                    carrierControlProtocol.send(msg);
                } catch (IOException ex) {
                    Log.error("CC3000", ex);
                }
            });
            
            // request upgrade failure report
            menuItem = new JMenuItem(TR.get("Request Upgrade failure report"));
            submenu.add(menuItem);
            menuItem.addActionListener((ActionEvent e) -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.upgradeReport = true;
                    carrierControlProtocol.send(msg);
                } catch (IOException ex) {
                    Log.error("CC3000", ex);
                }
            });
            
            menuItem = new JMenuItem(TR.get("Find Duplicate SolarComm units"));
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.checkForDuplicateSolarcomms = true;
                    carrierControlProtocol.send(msg);
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            });
            
            menuItem = new JMenuItem(TR.get("Elimate Duplicates in SolarTech organization"));
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.fetchDuplicateSolarcommsInSolarTechOrganization = true;
                    carrierControlProtocol.send(msg);
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                    alert("Unable to eliminate duplicates: " + ex);
                }
            });
            
            menuItem = new JMenuItem(TR.get("Delete Font from Database Using md5 String"));
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.deleteFontFromDatabase = true;
                    // The md5 text is sent exactly as typed, in the bracketed format the prompt
                    // describes.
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
                    // Blank answers mean all organizations or all scenarios, as the prompts say.
                    // Canceling leaves the field null.
                    msg.organizationID = JOptionPane.showInputDialog("Enter the OrganizationID to debug (leave blank for all organizations)");
                    msg.scenarioID = JOptionPane.showInputDialog("Enter the ScenarioID to debug (leave blank for all scenarios)");
                    
                    Object[] options = { "Turn On","Turn Off"};
                    int selection = JOptionPane.showOptionDialog(frame,
                            "Turn Debugging on or off for these scenarios?",
                            "Debug On or Off?",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.PLAIN_MESSAGE,
                            null, options, options[0]);

                    // Option 0 is "Turn On". Any other result, including closing the dialog (-1),
                    // turns debugging off.
                    if (selection==0) {
                        msg.smartzoneDebugOn = true;
                    } else {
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
            menuItem.addActionListener((ActionEvent ev) -> {
                try {
                    JFileChooser chooser = new JFileChooser();
                    chooser.setFileFilter(new ExtensionFilter(TR.get("Unit Info Backups"), new String[]{"json"}));
                    // The chooser opens in the last backup directory used, or in the working
                    // directory the first time.
                    chooser.setCurrentDirectory(new File(preferences.get("Unit Info Backup Directory", ".")));
                    chooser.setMultiSelectionEnabled(true);
                    int ret = chooser.showOpenDialog(frame);
                    if (ret==JFileChooser.APPROVE_OPTION) {
                        preferences.put("Unit Info Backup Directory", chooser.getCurrentDirectory().getAbsolutePath());
                        // Each selected file is handled on its own. A failure in one file is
                        // logged with its text and shown to the user, and the loop goes on to the
                        // next file.
                        for (File file:chooser.getSelectedFiles()) {
                            String json = "";
                            try {
                                Log.info("CC3000", "processing %s", file);

                                // cleanup file
                                json = FileUtils.slurp(file).trim();
                                // Strips the wrappers used in database shell exports so Gson can
                                // parse the text. ObjectId("5a1b") becomes "5a1b" and
                                // NumberLong(42) becomes 42. The pattern is non-greedy, so each
                                // wrapper ends at its first closing parenthesis.
                                json = json.replaceAll("ObjectId\\((.*?)\\)", "$1");
                                json = json.replaceAll("NumberLong\\((.*?)\\)", "$1");
                                // Every occurrence of the text NaN is replaced with -1, wherever
                                // it appears in the file.
                                json = json.replaceAll("NaN", "-1");
                                
                                Gson gson = new Gson();
                                BackupUnitInfo b = gson.fromJson(json, BackupUnitInfo.class);
                                MsgCreateUnit m = new MsgCreateUnit();
                                m.id = b._id;
                                // Every restored unit is given asset type 0, whatever the backup
                                // holds.
                                m.assetType = 0;
                                m.solarTrakSerialNumber = b.solarcommID;
                                m.organization = b.organizationID;
                                // The backup's organization is used both as the unit's
                                // organization and as the organization to reassign it to.
                                m.reassignOrganization = b.organizationID;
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
                            } catch (Exception | Error ex) {
                                Log.error("CC3000", ex);
                                Log.error("CC3000", "processing:\n%s\n", json);
                                alert("Error encountered: " + ex);
                            }
                        }
                    }
                } catch (Exception | Error ex) {
                    Log.error("CC3000", ex);
                }
            });
        }
        
        /****************************************************
         *	Control Management Software Unit Online Menu
         ****************************************************/
        {
            // Build the control Management Software unit menu.
            menu = cmsUnitMenu = new JMenu(new StringBuilder(" ").append(CMS_NAME).append(" ").append(TR.get("Unit")).toString());
            // The unit menu stays disabled until a unit pane is active. Items in cmsMenuItems are
            // the ones switched with it.
            cmsUnitMenu.setEnabled(false);  // initially the unit menu is disabled

            menu.getAccessibleContext().setAccessibleDescription(
                    TR.get("Save and Load Messages."));
            menuBar.add(menu);
        
            menuItem = new JMenuItem(TR.get("Manage Quick Picks..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                // Unit menu handlers assume the selected tab is a CmsUnitManagementPane. Any other
                // tab would make this cast fail.
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                QuickPicksDialog d = new QuickPicksDialog(frame);
                d.showDialog(cmsPane);

            });

            
        
            menuItem = new JMenuItem(TR.get("Set Date/Time..."));
            menu.add(menuItem);
            
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                DateTimeDialog d = new DateTimeDialog(frame, (CmsUnitManagementPane)mainTabs.getSelectedComponent());
                d.show();
            });

            
            menuItem = menuItemPhotocell = new JMenuItem(TR.get("Set Photocell Limits..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                PhotocellLimitsDialog d = new PhotocellLimitsDialog(frame, (CmsUnitManagementPane)mainTabs.getSelectedComponent());
                d.show();
            });
        
            menuItem = intensityCurveMenuItem = new JMenuItem(TR.get("Set Module Intensity Curve..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                IntensityCurveDialog d = new IntensityCurveDialog(frame);
                // A null curve means the dialog was canceled, and nothing is sent.
                int curve[] = d.getIntensityCurve(cms.intensityCurveName, cms.intensityCurve);

                if (curve!=null) {
                    cms.setIntensityCurve(d.getPresetName(), curve);
                    // The dialog's photocell limits are applied with the curve, so both change
                    // together.
                    cms.setPhotocellLimits(d.getPhotocellMin(), d.getPhotocellMax());
                    alert(TR.get("The new intensity curve and photocell limits have been set."));
                }
            });
            
            menuItem = menuItemPhotocellOverride = new JMenuItem(TR.get("Override Photocell Intensity Control..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.launchPhotocellOverrideDialog();
            });


            menuItem = new JMenuItem(TR.get("Solar Array Debris Clearing..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                DebrisClearingDialog d = new DebrisClearingDialog(frame);
                d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
            });

            
            menuItem = menuItemBatteryOffset = new JMenuItem(TR.get("Battery Voltage Offset..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                BatteryVoltageOffsetDialog d = new BatteryVoltageOffsetDialog(frame);
                String offset = d.getOffset(cmsPane);
                
                // A null offset means the user canceled.
                if (offset!=null) {
                    cmsPane.sendConfigurationVariable("Battery Voltage Offset", offset);
                }
            });

            
            menuItem = new JMenuItem(TR.get("Temperature Offset..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                TemperatureOffsetDialog d = new TemperatureOffsetDialog(frame);
                String offset = d.getOffset(cmsPane);
                
                if (offset!=null) {
                    cmsPane.sendConfigurationVariable("Temperature Offset", offset);
                }
            });

            menuItem = menuItemModuleTest = new JMenuItem(TR.get("Test Sign Panel..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                ModuleTestDialog d = new ModuleTestDialog(frame);
                d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
            });
        
            menuItem = menuSignPanelManagement = new JMenuItem(TR.get("Sign Panel Management..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                ManualSignConfigurationDialog d = new ManualSignConfigurationDialog(frame);
                d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
            });
        

            menuItem = menuItemPowerConservation = new JMenuItem(TR.get("Power Conservation..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                PowerConservationDialog d = new PowerConservationDialog(frame);
                d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
            });
            
            menuItem = menuItemDisplayHistory = new JMenuItem(TR.get("Display History"));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                displayDialog = new UnitDisplayHistoryDialog((CmsUnitManagementPane)mainTabs.getSelectedComponent(), this);
            });
        

            menuItem = menuItemDigiModems = new JMenuItem(TR.get("Digi Radio Modems..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                ((CmsUnitManagementPane)mainTabs.getSelectedComponent()).showDigiModemDialog();
            });
        

            // The module type submenu is put in cmsMenuItems, but this block does not add it to
            // the unit menu.
            menuItemModuleType = submenu = new JMenu(TR.get("LED Display Module Type"));
            submenu.getAccessibleContext().setAccessibleDescription(
                    TR.get(""));
            cmsMenuItems.add(submenu);

            ButtonGroup buttonGroup = new ButtonGroup();
        
            menuItem = menuItemV3 = new JRadioButtonMenuItem(TR.get("V3 (MB)"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    cmsPane.setModuleType("V3");
                }
            
            });
            
            menuItem = menuItemV4 = new JRadioButtonMenuItem(TR.get("V4 (MB2)"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setModuleType("V4");
                }
            });
            
            menuItem = menuItemV5 = new JRadioButtonMenuItem(TR.get("V5 (MB3)"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setModuleType("V5");
                }
            });

            menuItem = menuItemV3HD = new JRadioButtonMenuItem(TR.get("V3 HD (MB HD)"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setModuleType("V3 HD");
                }
            });

            menuItem = menuItemV4HD = new JRadioButtonMenuItem(TR.get("V4 HD (MB2 HD)"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setModuleType("V4 HD");
                }
            });

            menuItem = menuItemV6_19 = new JRadioButtonMenuItem(TR.get("V6 19mm"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setModuleType("V6 19mm");
                }
            
            });
            menuItem = menuItemV6_38 = new JRadioButtonMenuItem(TR.get("V6 38mm"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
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

            // Each radio group gets a new ButtonGroup so that its selections do not interfere with
            // other groups.
            buttonGroup = new ButtonGroup();

            menuItem = menuItemFlashingBeaconsOn = new JRadioButtonMenuItem(TR.get("On"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setFlashingBeaconsControl("on");
                }
            });
        
            menuItem = menuItemFlashingBeaconsAuto = new JRadioButtonMenuItem(TR.get("Message Triggered"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setFlashingBeaconsControl("auto");
                }
            });
        
            menuItem = menuItemFlashingBeaconsOff = new JRadioButtonMenuItem(TR.get("Off"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setFlashingBeaconsControl("off");
                }
            });
                        
            menuItemFontSet = submenu = new JMenu(TR.get("Font Set"));
            submenu.getAccessibleContext().setAccessibleDescription(
                    TR.get("Set the Font Set used by the unit."));
            cmsMenuItems.add(submenu);
            menu.add(submenu);

            buttonGroup = new ButtonGroup();
        
            // Agile builds offer only the Agile font set. Every other build gets the full list
            // below.
            if (SolartechVsAgile.agility) {
                menuItem = menuItemFontAgile = new JRadioButtonMenuItem(TR.get("Agile Displays"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("agile");
                    }
                });
            }
            else {
            
                menuItem = menuItemFontUS = new JRadioButtonMenuItem(TR.get("US DOT"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("english");
                    }
                });

                menuItem = menuItemFontUSPowerMiser = new JRadioButtonMenuItem(TR.get("US DOT Power Miser"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("us_road_safety_power_miser");
                    }
                });


                menuItem = menuItemFont3Line = new JRadioButtonMenuItem(TR.get("STD US DOT 3-Line"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("threeline");
                    }
                });
            
                menuItem = menuItemFontInternational = new JRadioButtonMenuItem(TR.get("International"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("international");
                    }
                });

                menuItem = menuItemFontCanadian = new JRadioButtonMenuItem(TR.get("French Canadian"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("canadian");
                    }
                });
            
                menuItem = menuItemFontMTO = new JRadioButtonMenuItem(TR.get("French Canadian MTO"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("frenchcanadian");
                    }
                });

                menuItem = menuItemFontMTQ = new JRadioButtonMenuItem(TR.get("MTQ"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("mtq");
                    }
                });

                menuItem = menuItemFontQuebec = new JRadioButtonMenuItem(TR.get("Quebec Road Safety"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("quebec");
                    }
                });
            
            }
            
            JMenuItem ethernetConfiguration = new JMenuItem(TR.get("View Network Configuration"));
            menu.add(ethernetConfiguration);
            ethernetConfiguration.addActionListener( event -> {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                // The network file is fetched asynchronously and shown when it arrives. Empty or
                // whitespace-only content adds nothing to the text.
                if(cms!=null) {
                    cms.fetchFile("/etc/network.conf", packet -> {
                        String packetData = new String(packet.getData(), StandardCharsets.UTF_8);
                        StringBuilder sb = new StringBuilder();
                        if(!packetData.trim().equals("")) {
                            sb.append(packetData);
                        }
                        // With DHCP the file has no address in it, so the assigned address is read
                        // from the unit and appended as an extra line. It is skipped if blank.
                        if(packetData.contains("IPV4_MODE=dhcp")) {
                            String dhcpAssignedAddress = cms.waitForConfigVariable("Ethernet IP Address");
                            if (dhcpAssignedAddress!=null && !dhcpAssignedAddress.trim().equals("")) {
                                sb.append(System.lineSeparator());
                                sb.append(System.lineSeparator());
                                sb.append("DHCP_IPV4_ADDRESS=").append(dhcpAssignedAddress);
                            }
                        }
                        new TextDialog("Network Configuration", sb.toString()); 
                    });
                    
                }
            });
            
            // NTCIP controls
            menuItemNtcip = submenu = new JMenu(TR.get("NTCIP Control"));
            submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the NTCIP state"));
            cmsMenuItems.add(submenu);
            menu.add(submenu);

            // This group is replaced at once below. The radio items are grouped by the next
            // ButtonGroup.
            buttonGroup = new ButtonGroup();

            JMenu subsubmenu = new JMenu(TR.get("Enabled"));
            subsubmenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the NTCIP enabled state"));
            submenu.add(subsubmenu);

            buttonGroup = new ButtonGroup();

            menuItemNtcipOn = menuItem = new JRadioButtonMenuItem(TR.get("Central"));
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    // No leaves the unit unchanged and calls activeTab on the pane. Yes reads the
                    // administrator community string first. If it is blank, a password must be set
                    // before the mode changes, and canceling the password dialog cancels the mode
                    // change too.
                    if ( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to central mode?"), TR.get("Confirm Central"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) {
                        cmsPane.activeTab();
                    } else {
                        cmsPane.requestConfigurationVariable("NTCIP Administrator Community String");
                        String communityString = cmsPane.waitForConfigVariable("NTCIP Administrator Community String");
                        if ("".equals(communityString)) {
                            NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
                            String password = d.getPassword();
                            if (password!=null) {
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
            // Central and Local go in the Enabled sub-submenu, while Disabled goes straight into
            // the NTCIP submenu. All three share one button group.
            subsubmenu.add(menuItem);
        
            menuItemNtcipOff = menuItem = new JRadioButtonMenuItem(TR.get("Local"));
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    if ( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to local mode?"), TR.get("Confirm Local"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) {
                        cmsPane.activeTab();
                    } else {
                        cmsPane.requestConfigurationVariable("NTCIP Administrator Community String");
                        String communityString = cmsPane.waitForConfigVariable("NTCIP Administrator Community String");
                        if ("".equals(communityString)) {
                            NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
                            String password = d.getPassword();
                            if (password!=null) {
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
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    if ( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to disable NTCIP?"), TR.get("Confirm Disabled"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) {
                        cmsPane.activeTab();
                    } else {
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
        
            // In the Blanking submenu the labels and the values sent differ: "On" sends "on",
            // "Automatic" sends "true", and "Disabled" sends "off".
            menuItemAdaptiveBlankingForce = menuItem = new JRadioButtonMenuItem(TR.get("On"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Power Saving Mode", "on");
            } );
        
            menuItemAdaptiveBlankingOn = menuItem = new JRadioButtonMenuItem(TR.get("Automatic"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Power Saving Mode", "true");
            } );
        
            menuItemAdaptiveBlankingOff = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Power Saving Mode", "off");
            } );
        
            
            menuItemFailsafeBehavior = submenu = new JMenu(TR.get("Fail-Safe Behavior"));
            submenu.setToolTipText(TR.get("Select Fail-Safe behaviors"));
            cmsMenuItems.add(submenu);
            menu.add(submenu);
        
            buttonGroup = new ButtonGroup();

            menuItemFailsafeOff = menuItem = new JRadioButtonMenuItem(TR.get("Sign Panel Off"));
            menuItem.setToolTipText(TR.get("Fail-Safe condition powers down the sign panel"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Failsafe Behavior", "off");
            } );
        
            menuItemFailsafeIndicateFailure = menuItem = new JRadioButtonMenuItem(TR.get("Indicate Failure"));
            menuItem.setToolTipText(TR.get("Fail-Safe condition displays small squares on each module to indicate failure"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Failsafe Behavior", "on");
            } );
        
        
            
            
            // This submenu and the two after it are not added to cmsMenuItems, so they are not
            // switched with the unit menu items.
            menuItemIncrementalPixelFailureDetection = submenu = new JMenu(TR.get("Dynamic Pixel Failure Detection"));
            submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control Dynamic Pixel Failure Detection mode"));
            menu.add(submenu);

            buttonGroup = new ButtonGroup();

            menuItemIPFDAlways = menuItem = new JRadioButtonMenuItem(TR.get("On"));
            menuItem.setToolTipText(TR.get("Continuously perform Dynamic Pixel Failure Detection, regardless of the ambient conditions (if available)."));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "always");
            } );

            menuItemIPFDOptimal = menuItem = new JRadioButtonMenuItem(TR.get("Automatic"));
            menuItem.setToolTipText(TR.get("Perform Dynamic Pixel Failure Detection when the ambient conditions ensure it is 100% undetectable (if available)."));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "optimal");
            } );

            menuItemIPFDOff = menuItem = new JRadioButtonMenuItem(TR.get("Off"));
            menuItem.setToolTipText(TR.get("Turn Dynamic Pixel Failure Detection off."));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "off");
            } );

            submenu = new JMenu(TR.get("Pixel Failure Detection Filtering"));
            submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the filtering on pixel failure detection reports from the display modules."));
            menu.add(submenu);

            buttonGroup = new ButtonGroup();

            menuItemPfdFilterOn = menuItem = new JRadioButtonMenuItem(TR.get("Filtered"));
            menuItem.setToolTipText(TR.get("Pixel Failure reports from the modules are filtered"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("PFD Filter", "on");
            } );

            menuItemPfdFilterTest = menuItem = new JRadioButtonMenuItem(TR.get("Test Mode"));
            menuItem.setToolTipText(TR.get("Pixel Failure reports from the modules are not filtered until the next reboot."));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("PFD Filter", "test");
            } );

            menuItemPfdFilterRaw = menuItem = new JRadioButtonMenuItem(TR.get("Raw"));
            menuItem.setToolTipText(TR.get("Pixel Failure reports from the modules are unfiltered and reflect transient noise"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("PFD Filter", "off");
            } );

            menuItemScrollingEnabled = submenu = new JMenu(TR.get("Scrolling Messages"));
            submenu.getAccessibleContext().setAccessibleDescription(TR.get("Enable/Disabled Scrolling Messages"));
            menu.add(submenu);
        
            buttonGroup = new ButtonGroup();
        
            menuItemScrollingEnabledOn = menuItem = new JRadioButtonMenuItem(TR.get("Enabled"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    // Only SolarTech builds show the liability warning. If the user declines, Off
                    // is reselected so the radio button matches the unit, and nothing is sent.
                    if (SolartechVsAgile.solartech) {
                        final LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Confirm Scrolling"), TR.get("WARNING:  The use of scrolling text for the management and/or control of traffic is typically prohibited, not recommended, and may create extremely dangerous and/or hazardous conditions for motorists.  The owner(s) and/or operator(s) of this sign assume all responsibility and liability for any and all accidents, injuries and/or deaths caused by this sign when displaying scrolling text.  Solar Technology, Inc. assumes no liability whatsoever for any and all accidents, injuries and/or deaths caused by this sign when used to display scrolling text. Enable scrolling anyway?"), TR.get("Enable Scrolling"), TR.get("Leave Scrolling Disabled"), false, false);
                        if (d.queryUser())
                            cmsPane.sendConfigurationVariable("Scrolling Enabled", "true");
                        else
                            menuItemScrollingEnabledOff.setSelected(true);
                    } else {	
                        cmsPane.sendConfigurationVariable("Scrolling Enabled", "true");
                    }
                }
            
            });
        
            menuItemScrollingEnabledOff = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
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
            menuItem.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if ( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to MPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) {
                        cmsPane.activeTab();
                    } else {
                        cmsPane.setRadarUnits("MPH");
                    }
                }
            });
        
            menuItemRadarKph = menuItem = new JRadioButtonMenuItem(TR.get("KPH"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    if ( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to KPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) {
                        cmsPane.activeTab();
                    } else {
                        cmsPane.setRadarUnits("KPH");
                    }
                }
            });
        
            // This reassigns menuSignPanelManagement, so from here on that field refers to the
            // auxiliary sensor item.
            menuItem = menuSignPanelManagement = new JMenuItem(TR.get("Auxiliary Port Sensor"));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                AuxiliaryPortSensorDialog d = new AuxiliaryPortSensorDialog(frame);
                // The dialog is stored on the pane before it is shown, so the pane can reach it
                // while it is open.
                cmsPane.auxSensorDialog = d;
                d.show(cmsPane);
            });

        
            submenu = new JMenu(TR.get("System Reset"));
            submenu.getAccessibleContext().setAccessibleDescription(TR.get("Reset controller to factory settings."));
            cmsMenuItems.add(submenu);
            menu.add(submenu);
        
            menuItem = new JMenuItem(TR.get("Run-Time Counter"));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    // Every reset below needs a confirmation. Only an explicit No cancels; closing
                    // the dialog goes ahead with the reset.
                    if( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the sign's run-timer counter?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                
                    cmsPane.resetRuntimeCounter();
                }
            });
            submenu.add(menuItem);
        
            menuItem = new JMenuItem(TR.get("Sign Type"));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear the sign type stored on the controller?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                
                    cmsPane.resetSignType();
                }
            });
            submenu.add(menuItem);
        
        
            menuItem = new JMenuItem(TR.get("Message Library"));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the message library?\n (please note: this will also reset the shedules as well.)"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                
                    cmsPane.resetMessageLibrary();
                }
            });
            submenu.add(menuItem);
        
            menuItem = new JMenuItem(TR.get("Schedules"));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear all schedules and events?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                
                    cmsPane.resetSchedulesAndEvents();
                }
            });
            submenu.add(menuItem);

            menuItem = new JMenuItem(TR.get("Restore Factory Settings"));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to restore the factory settings?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                
                    cmsPane.restoreFactorySettings();
                }
            });
            submenu.add(menuItem);

            menuItem = new JMenuItem(TR.get("Master Reset"));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset everything?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                
                    cmsPane.masterReset();
                }
            });
            submenu.add(menuItem);

            submenu.addSeparator();
    
            menuItem = new JMenuItem(TR.get("Reprogram Display Modules"));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reprogram the modules?"), TR.get("Confirm Reprogram"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                
                    cmsPane.reprogramDisplayModules();
                }
            });
            submenu.add(menuItem);
        
            menu.addSeparator();
            
            submenu = new JMenu(TR.get("Retrieve Radar Statistics..."));
            submenu.getAccessibleContext().setAccessibleDescription(
                    TR.get("Retrieve radar statistics stored on the unit."));
            cmsMenuItems.add(submenu);
            menu.add(submenu);
        
            menuItem = new JMenuItem(TR.get("Radar Reading Statistics"));
            submenu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    Log.info("CC3000", "Radar Reading Statistics: asking user for filename.");
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    JFileChooser chooser = new JFileChooser();
                    chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[]{"csv"}));
                    Calendar c = Calendar.getInstance();
                    // Calendar months start at zero, hence the +1. %2d pads with a space, not a
                    // zero, so March 5 gives "... 2024- 3- 5.csv".
                    chooser.setSelectedFile(new File(String.format("%s Radar Statistics %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), (c.get(Calendar.MONTH)+1), c.get(Calendar.DAY_OF_MONTH))));
                    int ret = chooser.showSaveDialog(frame);
                    if (ret==JFileChooser.APPROVE_OPTION) {
                        cmsPane.retrieveRadarStatistics(chooser.getSelectedFile(), true);
                    } else {
                        Log.info("CC3000", "Radar Reading Statistics: user canceled the save dialog.");
                    }
                }
            });

            menuItem = new JMenuItem(TR.get("Vehicle Histogram"));
            submenu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    JFileChooser chooser = new JFileChooser();
                    chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[]{"csv"}));
                    Calendar c = Calendar.getInstance();
                    chooser.setSelectedFile(new File(String.format("%s Vehicle Histogram %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), (c.get(Calendar.MONTH)+1), c.get(Calendar.DAY_OF_MONTH))));
                    int ret = chooser.showSaveDialog(frame);
                    if (ret==JFileChooser.APPROVE_OPTION) {
                        cmsPane.retrieveRadarHistogram(chooser.getSelectedFile(), true);
                    }

                }
            
            });

            menuItem = new JMenuItem(TR.get("Houston Radar Analyzer Data"));
            submenu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        JFileChooser chooser = new JFileChooser();
                    chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[]{"csv"}));
                    Calendar c = Calendar.getInstance();
                    chooser.setSelectedFile(new File(String.format("%s HR Analyzer Data %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), (c.get(Calendar.MONTH)+1), c.get(Calendar.DAY_OF_MONTH))));
                    int ret = chooser.showSaveDialog(frame);
                    if (ret==JFileChooser.APPROVE_OPTION) {
                        cmsPane.retrieveRadarHRAnalyzer(chooser.getSelectedFile(), true);
                    }
                }
            
            });
        
            menuItem = new JMenuItem(TR.get("All"));
            submenu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    JFileChooser chooser = new JFileChooser();
                    // "All" asks for a directory instead of a file, because it writes several
                    // outputs.
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    if (chooser.showSaveDialog(frame)==JFileChooser.APPROVE_OPTION) {
                        cmsPane.retrieveRadarAll(chooser.getSelectedFile());
                    }
                }
            });
        
            menu.addSeparator();
        
            menuItem = new JMenuItem(TR.get("Set the Unit's Communications Passphrase..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    UnitPasswordDialog d = new UnitPasswordDialog(mainFrame);
                    String password = d.getPassword();
                
                    if (password!=null) {
                        try {
                            // The passphrase is sent to the unit as its UTF-8 bytes.
                            byte[] secret = password.getBytes("UTF-8");
                            CmsUnitManagementPane p = ((CmsUnitManagementPane)mainTabs.getSelectedComponent());
                            p.setCommSecret(secret);
                        } catch (UnsupportedEncodingException ex) {
                            alert(TR.get("Unable to translate the password into UTF-8 characters. Please limit the password to ascii characters and numbers."));
                        }
                    }
                }
            });


            menuItem = new JMenuItem(TR.get("Set the Unit's Web Interface Password..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    UnitWebPasswordDialog d = new UnitWebPasswordDialog(mainFrame);
                    String username = d.getUsername();
                    String password = d.getPassword();

                    // Only the username is checked for null. A null username means canceled, and
                    // the password is passed on as returned.
                    if(username!=null) {
                        CmsUnitManagementPane p = ((CmsUnitManagementPane)mainTabs.getSelectedComponent());
                        p.setWebPassword(username, password);
                    }
                }
            });
        
        
            menuItem = new JMenuItem(TR.get("Set the Unit's NTCIP/UTMC Password..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
                    String password = d.getPassword();

                    if (password!=null) {
                        CmsUnitManagementPane p = ((CmsUnitManagementPane)mainTabs.getSelectedComponent());
                        p.setNtcipCommunityString(password);
                    }
                }
            });
        
            menuItem = new JMenuItem(TR.get("Manage Local TRAFIX Passwords"));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane p = ((CmsUnitManagementPane)mainTabs.getSelectedComponent());

                    // Units older than 3.2.12 are refused before anything is sent.
                    if (p.softwareVersionEarlierThan("3.2.12")) {
                        JOptionPane.showMessageDialog(frame, TR.get("Not supported on versions 3.2.12 and older"), 
                                TR.get("Not supported"), 
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // The variable is requested and then waited for, so modifyTrafixUsers gets the
                    // value currently on the unit.
                    p.requestConfigurationVariable("Trafix Users");
                    String userString = p.waitForConfigVariable("Trafix Users");

                    p.modifyTrafixUsers(userString);
                }
            
            });
        
        
            menuItem = menuItemDialASign = new JMenuItem(TR.get("Manage Touch-Tone Control..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane p = ((CmsUnitManagementPane)mainTabs.getSelectedComponent());
                    // The board number is requested before the dialog opens, so the reply can
                    // arrive while it is being built.
                    p.requestConfigurationVariable("Message Board Number");

                    new DialASignDialog(frame).manage(p);
                }
            
            });

            
            JSeparator separator = new JSeparator();
            powerComponents.add(separator);
            menu.add(separator);
            
            submenu = new JMenu(TR.get("I have the power!!!"));
            powerComponents.add(submenu);
            
            submenu.getAccessibleContext().setAccessibleDescription(TR.get("Development options"));
            cmsMenuItems.add(submenu);
            menu.add(submenu);
        
            menuItem = new JMenuItem(TR.get("Get a Standard Configuration Variable..."), KeyEvent.VK_S);
            submenu.add(menuItem);
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        // The last choice is remembered in preferences and preselected next time.
                        final String setting = (String) JOptionPane.showInputDialog(frame, TR.get("Please input the name of the configuration variable."), 
                                TR.get("Config Variable"), 
                                JOptionPane.PLAIN_MESSAGE, null, 
                                new String[]{"Flashing Beacons", "CPLD Version", "GPS Debug", "GPS Read Count", "Reboot Reason", "System Load Average", "Free System Memory", "Free Memory" }, 
                                preferences.get("Last Standard Config Variable User Requested",""));
                        
                        if (setting!=null) {
                            preferences.put("Last Standard Config Variable User Requested",setting);
                        
                            // The callback is registered before the request is sent, so a fast
                            // reply still finds its handler.
                            cms.configurationVariableQueue.add(setting, new AugmentedRunnable<String>() {
                                @Override
                                public void run(String arg)
                                {
                                    System.out.println(setting + ": " + arg);
                                    info(setting + ": " + arg);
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
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String setting = JOptionPane.showInputDialog(frame, TR.get("Please input the name of the configuration variable."), preferences.get("Last Manual Config Variable User Requested",""));
                        if (setting!=null) {
                            preferences.put("Last Manual Config Variable User Requested",setting);
                        
                            cms.configurationVariableQueue.add(setting, new AugmentedRunnable<String>() {
                                @Override
                                public void run(String arg)
                                {
                                    System.out.println(setting + ": " + arg);
                                    info(setting + ": " + arg);
                                }
                            });
                        
                            cms.requestConfigurationVariable(setting);
                        }
                    }
                }
            
            });
        
            menuItem = new JMenuItem(TR.get("Set a Configuration Variable..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String setting = JOptionPane.showInputDialog(frame, TR.get("Please input the config/value pair in the form NAME::VALUE (spaces are fine)"));
                        if (setting!=null) {
                            // Input is split on "::": "Scrolling Enabled::true" gives the name
                            // "Scrolling Enabled" and the value "true".
                            String nv[] = setting.split("::");
                            cms.sendConfigurationVariable(nv[0], nv[1]);
                        }
                    } 
                    else {
                        JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch the tcpmux debug file."));
                    }
                }
            
            });
        
            menuItem = new JMenuItem(TR.get("Send a Command..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String command = JOptionPane.showInputDialog(frame, TR.get("Please input the command/parameter pair in the form NAME:::::VALUE (spaces are fine)"), preferences.get("Last Manual Command User Sent",""));
                        if (command!=null) {
                            preferences.put("Last Manual Command User Sent",command);
                            try {
                                // A command without ":::::" is sent with an empty parameter.
                                // "reboot:::::now" sends "reboot" with "now".
                                if (command.indexOf(":::::")==-1)
                                    cms.sendCommand(command, "");
                                else {
                                    String nv[] = command.split(":::::");
                                    cms.sendCommand(nv[0], nv[1]);
                                }
                            } catch (IOException ex) {
                                Log.error("CC3000", ex);
                            }
                        }
                    } 
                    else {
                        JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch the tcpmux debug file."));
                    }
                }
            
            });
            submenu.addSeparator();
        
        
            menuItem = new JMenuItem(TR.get("Fetch a File..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to retrieve"), preferences.get("Default File Download File", ""));
                        if (filename!=null) {
                            preferences.put("Default File Download File",filename);
                            cms.fetchFile(filename);
                        }
                    } else {
                        JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch a file."));
                    }
                }

            });


            menuItem = new JMenuItem(TR.get("Upload a File..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        if (uploadFileChooser==null) {
                            uploadFileChooser = new JFileChooser();
                            uploadFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                            uploadFileChooser.setMultiSelectionEnabled(false);
                        }
               
                        int ret = uploadFileChooser.showOpenDialog(frame);
                        if (ret==JFileChooser.APPROVE_OPTION) {
                            File f = uploadFileChooser.getSelectedFile();
                            // The suggested remote path is the root directory plus the local file
                            // name, so picking a.txt suggests "/a.txt".
                            final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to upload"), "/"+f.getName());
                            if (filename!=null) {
                                cms.putFile(filename, f);
                            }
                        }
                    } else {
                        JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to upload a file."));
                    }
                }

            });

        
            menuItem = new JMenuItem(TR.get("Set a file executable..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to retrieve"));
                        if (filename!=null) {
                            cms.setFileExecutable(filename);
                        }
                    } else {
                        JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch a file."));
                    }
                }
            
            });
            menuItem = new JMenuItem(TR.get("Delete a File..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to retrieve"));
                        if (filename!=null) {
                            cms.deleteFile(filename);
                        }
                    } else {
                        JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to delete file."));
                    }
                }
            
            });

        
            menuItem = new JMenuItem(TR.get("Get a file MD5..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified filename to md5:"));
                        if (filename!=null) {
                            cms.getFileMD5(filename);
                        }
                    } 
                }
            
            });
            menuItem = new JMenuItem(TR.get("Get a directory listing..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified directory to list:"));
                        if (filename!=null) {
                            cms.getDirectoryList(filename);
                        }
                    } 
                }
            
            });
            menuItem = new JMenuItem(TR.get("Create a directory..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified directory name:"));
                        if (filename!=null) {
                            cms.createDirectory(filename);
                        }
                    } 
                }
            
            });

            menuItem = new JMenuItem(TR.get("Get a file size..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified directory to list:"));
                        if (filename!=null) {
                            cms.getFileSize(filename);
                        }
                    } 
                }
            
            });
        
            submenu.addSeparator();
            menuItem = new JMenuItem(TR.get("Upgrade to Inhouse Release"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms!=null)
                    cms.checkForUpgrade(true, true);
            });
        
            menuItem = new JMenuItem(TR.get("Apply Upgrade..."));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        JFileChooser chooser = new JFileChooser();
                        chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String[]{"stu"}));
                        chooser.setCurrentDirectory(new File(preferences.get("Upgrade Directory", ".")));
                        int ret = chooser.showOpenDialog(frame);
                        if (ret==JFileChooser.APPROVE_OPTION) {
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
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String setting = JOptionPane.showInputDialog(frame, TR.get("Which log tags do you want to filter:"), lastLogTagUserRequested);
                        // The last tags are saved before the null check, so after a cancel the
                        // next prompt opens with no default. Tags are split on commas.
                        lastLogTagUserRequested = setting;
                        if (setting!=null) {
                            cms.fetchDebugLog(0L, setting.split(","), -1);
                        }
                    }
                }
            
            });
        
            menuItem = new JMenuItem(TR.get("Fetch Forensic Log"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String limit = JOptionPane.showInputDialog(frame, TR.get("Enter a limit on the number of logs to retrieve:"), lastForensicLogLimitUserRequested);
                        lastForensicLogLimitUserRequested = limit;
                        if (limit!=null) {
                            // An empty limit sends 0. Non-empty text is parsed as an integer.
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
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    
                    if (cms!=null) {
                        try {
                            cms.fetchFile("/var/log/pfd_history.dat", new AugmentedRunnable<InfoFileManagementPacket>() {
                                @Override
                                public void run(InfoFileManagementPacket arg)
                                {
                                    InfoFileManagementPacket p = arg;
                                    byte[] data = p.getData();

                                    // Module size is the board size divided by the module count. A
                                    // board 96 wide with 3 modules per row has modules 32 wide.
                                    // The visualizer is shown only if it holds data.
                                    final PixelFailureVisualizer v = new PixelFailureVisualizer(frame, cms.boardWidth,cms.boardHeight, cms.boardWidth/cms.modulesPerRow, cms.boardHeight/cms.rowCount, data);
                                    if(!(v.isEmpty))
                                    {
                                        v.show(cms);
                                    }
                                }
                            });

                        } catch (Exception ex) {
                            Log.warn("CC3000", ex);
                        }
                    }
                }
            
            });

            submenu.addSeparator();
        
            menuItem = new JMenuItem(TR.get("Clear Debug Log"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        try {
                            cms.clearDebugLog();
                        } catch (Exception ex) {
                            Log.warn("CC3000", ex);
                        }
                    }
                }
            });

            menuItem = new JMenuItem(TR.get("Clear Local Unit Data Cache"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        cms.clearLocalCache();
                    }
                }
            });

            menuItem = new JMenuItem(TR.get("Clear Password From Unit"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(event -> {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms!=null) {
                    cms.removeUnitPassword(solarnetAccount);
                }
            });

            submenu.addSeparator();
            
            menuItem = new JMenuItem(TR.get("Compass Data Request"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    cms.testCompassReading();
                }
            });
            
            menuItem = new JMenuItem(TR.get("Compass Calibration Request"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    cms.testCompassCalibration();
                }
            });
            
            menuItem = new JMenuItem(TR.get("Compass Install Calibrate"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    // Only an explicit Yes starts the calibration. No and closing the dialog both
                    // skip it.
                    final int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure you want to remotely calibrate the unit? It must be pointing north. This will overwrite important existing calibration data."), TR.get("Confirm"), JOptionPane.YES_NO_OPTION);
                    
                    // Yes:0  No: 1
                    if(ret == JOptionPane.YES_OPTION) {
                        cms.testCompassInstall();
                    }
                }
            });
                        
            
            menu.addSeparator();
        
            menuItem = new JMenuItem(TR.get("Check for Updates"));
            cmsMenuItems.add(menuItem);
            menu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        cms.checkForUpgrade(true, false);
                    }
                }
            });
        
        
            // Provisioning and keyboard add-ons appear only in SolarTech builds.
            if (SolartechVsAgile.solartech) {
        
                menu.addSeparator();
    
                menuItem = new JMenuItem(TR.get("Provision Unit..."));
                cmsMenuItems.add(menuItem);
                menu.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                        if (cms!=null) {
                            cms.launchProvisionDialog();
                        }
                    }
                });

                menuItem = new JMenuItem(TR.get("Install Add-On Keyboard..."));
                cmsMenuItems.add(menuItem);
                menu.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        if (cms!=null) {
                            JFileChooser chooser = new JFileChooser();
                            chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Add-On Keyboard"), new String[]{"kbd"}));
                            chooser.setCurrentDirectory(new File(preferences.get("Keyboard Add-On Directory", ".")));
                            int ret = chooser.showOpenDialog(frame);
                            if (ret==JFileChooser.APPROVE_OPTION) {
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
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    // The pane is disconnected first and then closed.
                    CmsUnitManagementPane pane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    pane.disconnect();
                    pane.close();
                }
            });

            menu.addSeparator();

            menuItem = new JMenuItem(TR.get("Reboot Unit"));
            menu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reboot the unit?"), TR.get("Confirm Reboot"), JOptionPane.YES_NO_OPTION);
                    if (ret==JOptionPane.YES_OPTION) {
                        CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                        if (cms!=null) {
                            cms.rebootUnit();
                        } else {
                            JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to reboot it."));
                        }
                    }
            
                }
            });
        }
        
        // The glue takes up the spare width, which pushes the Help menu to the right edge of the
        // bar.
        menuBar.add(Box.createHorizontalGlue());

        /****************************************************
         * The Help menu.
         ****************************************************/
        {
            menu = new JMenu(TR.get("Help"));
            menu.getAccessibleContext().setAccessibleDescription(TR.get("Get Help."));
            menuBar.add(menu);
        
            menuItem = new JMenuItem(TR.get("Command Center Tutorial"));
            menu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // display the tutorial
                        Desktop.getDesktop().browse(new URI("http://vendor.example/command-center/Command_Center_Tutorial.html"));
                    } catch (Exception | Error ex) {
                        Log.warn("CC3000", ex);
                    }
                }
            });
            

            menuItem = new JMenuItem(TR.get("Full Command Center User's Manual"));
            menu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // display the manual
                        Desktop.getDesktop().browse(new URI("http://vendor.example/wp-content/uploads/Command-Center-Manual.pdf"));
                    } catch (Exception | Error ex) {
                        Log.warn("CC3000", ex);
                    }
                }
            });
            

            menu.add(new JSeparator());
        
            menuItem = new JMenuItem(TR.get("About..."));
            menu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    JOptionPane.showMessageDialog(mainFrame, new StringBuilder(
                            "<html>")
                            .append(APP_NAME).append(TR.get(" version "))
                            .append("1.2.0-inhouse1").append("<br>(Java version ")
                            .append(System.getProperty("java.version"))
                            .append(")<br>")
                            .append(Thread.activeCount()).append(" active threads.")
                            .append("</html>").toString(),
                            new StringBuilder(TR.get("About ")).append(APP_NAME).toString(),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            });
        }
        

        JButton eb = new JButton(TR.get("Exit"));
        eb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              System.exit(0);
            }      
          });


        // Runs after all menus are built, because it changes visibility of items created above
        // based on the current account.
        setSolarNetMenuBasedOnAccount();
        
        return menuBar;
    }
}
