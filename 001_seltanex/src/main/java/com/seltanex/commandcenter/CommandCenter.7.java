package com.seltanex.commandcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.CloseableTabLabel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.solarnet.StatusMessage;
import com.seltanex.util.FileUtils;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.prefs.Preferences;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeListener;

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener {
	public static boolean SMARTZONE = false;
	
	private void warn(Throwable ex) {
	        Log.warn("CC3000",ex);
	}

	public void setInterfaceLanguage(String language) {
		
		try {
			FileUtils.writeFile("interface_language.cfg", language);
			alert(TR.get("You must restart the application in order for this change to take effect", language));
		} catch (Exception ex) {
			alert(TR.get("Unable to set the application language:", language) + " " + ex);
		}
	}

	List<UnitData> openCmsUnits;
	
	JTabbedPane mainTabs;
	JTabbedPane topLevelTabs = null;
	
	public JobsitesPage jobsitesPage = null;
	public ScenarioPage scenarioPage = null;
	public MapPage mapPage;
	public SmartZoneMapPage smartZoneMapPage;
    public PowerUnitMessageBoardPage powerManagementPage;
    public PowerUnitRadarSpeedTrailerPage rstManagementPage;
    public PowerUnitSpeedLimitTrailerPage sltManagementPage;
	public PowerUnitSolarTrakPage solartrakManagementPage;
	public PowerUnitForeignSensorsPage foreignSensorsManagementPage;
	public PowerUnitArrowBoardPage powerArrowBoardPage;
	public PowerUnitCameraPage powerCameraPage;
	
    public PowerUnitSolarCommSensorPage solarCommTrafficSensorPage;


	MessageManagementPage libraryManager;
	
	private JMenu cmsUnitMenu;
	
	private String commPort, commSpeed;

	static CommandCenter controlCenter;

	public static LocalDisplayFontManager displayFontManager;

	final LibrarianProtocol localLibraries;

	public static Preferences preferences;

	public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;

	private static final URL[][] TRAFIX_UPDATE_URLS;
	private static final URL[][] AGILITY_UPDATE_URLS;
	private static final URL[][] TRAFIX_INHOUSE_UPDATE_URLS;
	private static final URL[][] AGILITY_INHOUSE_UPDATE_URLS;
	private static final URL[] CC_3000_UPDATE_URLS;
	private static final URL[] AGILITY_3000_UPDATE_URLS;
	private static final URL[] COMMAND_CENTER_UPDATE_URLS;
	private static final URL[] COMMAND_CENTER_INHOUSE_UPDATE_URLS;
	private static final URL[] COMMAND_CENTER_PRERELEASE_UPDATE_URLS;
	private static final URL[] SMARTZONE_UPDATE_URLS;
	private static final URL[] SMARTZONE_INHOUSE_UPDATE_URLS;
	private static final URL[] JRE_UPDATE_URLS;
	private static final URL[] JRE_INHOUSE_UPDATE_URLS;
	private static final URL[] JRE_PRERELEASE_UPDATE_URLS;

	private JTabbedPane smartzoneTabs;

	private class TabChangeAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		final int target;

		public TabChangeAction(int t) {
			target = t;
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			if(target < mainTabs.getTabCount()) {
				mainTabs.setSelectedIndex(target);
			}
		}
		
	}

	public void createGUIComponentsIfNecessary() {
		if(topLevelTabs != null) {
			return;
		}
		
		mainTabs = new JTabbedPane();
		mainTabs.addChangeListener(this);
		
		// alt+1 .. alt+9 select the first nine tabs, alt+0 the tenth
		for(int i = 0; i < 10; i++) {
			mainTabs.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("alt " + i), "Tab " + i);
			mainTabs.getActionMap().put("Tab " + i, new TabChangeAction(i > 0 ? i - 1 : 9));
		}
		libraryManager = new MessageManagementPage(this);
		powerManagementPage = new PowerUnitMessageBoardPage(this, solarnetLibrarianProtocol);
        rstManagementPage = new PowerUnitRadarSpeedTrailerPage(this);
        sltManagementPage = new PowerUnitSpeedLimitTrailerPage(this, false, solarnetLibrarianProtocol);
        powerArrowBoardPage = new PowerUnitArrowBoardPage(this);
		powerCameraPage = new PowerUnitCameraPage(this);
		solartrakManagementPage = new PowerUnitSolarTrakPage(controlCenter, false, localLibraries);
		foreignSensorsManagementPage = new PowerUnitForeignSensorsPage(controlCenter, false, localLibraries);
		solarCommTrafficSensorPage = new PowerUnitSolarCommSensorPage(this);
		mapPage = new MapPage(this, solarnetLibrarianProtocol, displayFontManager);
		
		
		if(SMARTZONE){
		    smartzoneTabs = new JTabbedPane();
		    smartzoneTabs.addChangeListener(this);
		    scenarioPage = new ScenarioPage(solarnetLibrarianProtocol, this);
		    smartzoneTabs.addTab(TR.get("Scenarios"), scenarioPage);
			sensorsPage = new SmartZoneSensorsPage();
			smartzoneTabs.addTab(TR.get("Sensors"), sensorsPage);
		    jobsitesPage = new JobsitesPage();
		    smartzoneTabs.addTab(TR.get("Jobsites"), jobsitesPage);
		    smartzoneTabs.addTab(TR.get("Assets"), mainTabs);
		    smartZoneMapPage = new SmartZoneMapPage(this, solarnetLibrarianProtocol, displayFontManager);
		    smartzoneTabs.add(TR.get("Map"), smartZoneMapPage);
			topLevelTabs = smartzoneTabs;
		} else {
			topLevelTabs = mainTabs;
		}
		
		
		mainTabs.add(TR.get("Map"), mapPage);
        mainTabs.add(TR.get("CMS Units"), powerManagementPage);
        if(rstManagementPage != null)
        mainTabs.add(TR.get("RST"), rstManagementPage);
        if(sltManagementPage != null)
        mainTabs.add(TR.get("SLT"), sltManagementPage);
        mainTabs.add(TR.get("Arrow Boards"), powerArrowBoardPage);
		mainTabs.add(TR.get("Cameras"), powerCameraPage);
		if(solartrakManagementPage != null)
		mainTabs.add(TR.get("SolarTrak"), solartrakManagementPage);
		if(foreignSensorsManagementPage != null)
		mainTabs.add(TR.get("Foreign Sensors"), foreignSensorsManagementPage);
		mainTabs.add(TR.get("SolarComm Traffic Sensors"), solarCommTrafficSensorPage);
		
		pauseOnInactivity = new PauseOnInactivity(this);
	}
	
	private final ArrayDeque<Component> tabHistory = new ArrayDeque<>();

	private SmartZoneSensorsPage sensorsPage;

	private PauseOnInactivity pauseOnInactivity;
	
	synchronized public void manageCmsUnit(UnitData cmsData, boolean switchTo) {
		if(!controlCenter.solarnetAccount.canConfigureUnit) return;
		
		int index = openCmsUnits.indexOf(cmsData);
		if (index == -1) {
			boolean disconnect = false;
			String id = cmsData.id;
			
			JLayeredPane p;
			if ("ntcip".equals(cmsData.connectionType)) {
				mainTabs.addTab(id, p = new CmsNtcipUnitManagementPane(this, cmsData, commPort, commSpeed, disconnect));
			} else {
				mainTabs.addTab(id, p = new CmsUnitManagementPane(this, cmsData, commPort, commSpeed, disconnect));
			}
			
			try {
				mainTabs.setTabComponentAt(mainTabs.indexOfTab(id), new CloseableTabLabel(mainTabs, p));
			} catch(Exception ex) {
				Log.error("CC3000",ex);
			}

			openCmsUnits.add(cmsData);
			if (switchTo) {
				cmsUnitMenu.setEnabled(true);
				mainTabs.setSelectedIndex(mainTabs.getTabCount() -1);
				((ControlCenterTab)p).activeTab();
			}
		} else {
			if (switchTo) {
				mainTabs.setSelectedComponent(findTabComponent(cmsData).getComponent());
			}
		}
	}

	public static synchronized void stopManagingCmsUnit(UnitData cmsData) {
		// find the tab managing the unit and close it
		CmsUnitManager p = controlCenter.findTabComponent(cmsData);
		if (p != null) {
			p.close();
		}
	}

	private CmsUnitManager findTabComponent(UnitData cmsData) {
		for (Component comp : mainTabs.getComponents()) {
			if (comp instanceof CmsUnitManager && cmsData.equals(((CmsUnitManager)comp).getUnitData())) {
				return (CmsUnitManager)comp;
			}
		}
		return null;
	}


	public void removeUnit(CmsUnitManager p) {
		removeTab(p.getComponent());
		p.disconnect();
		p.finish();
		openCmsUnits.remove(p.getUnitData());
		
		SequenceChooser.unsetLibrarian(p.getUnitData().id);
		SequenceChooser.unsetMediaFetcher(p.getUnitData().id);

		if(libraryManager != null) {
			libraryManager.removeUnit(p.getUnitData().id);
		}
	}

	private void removeTab(Component p) {
		tabHistory.pop();
		if(mainTabs.getSelectedComponent() == p) {
			Component c = tabHistory.peek();
			while(c != null && mainTabs.indexOfComponent(c) == -1 && !tabHistory.isEmpty()) {
				tabHistory.pop();
				c = tabHistory.peek();
			}
			if(c != null && mainTabs.indexOfComponent(c) != -1) {
				mainTabs.setSelectedComponent(c);
			}
		}
		mainTabs.remove(p);
	}

	private final String[][] upgrade_map_content = new String[][] {new String[0], new String[0], new String[0]};
	private final long[] upgrade_map_fetch_date = new long[3];

	private static long cc3000_update_info_fetch_date;
	private static String latestCC3000Version;
	private static String latestCC3000UpdateURL;
	private static UpgradeInfo lastUpgradeInfo;
	private static boolean tryUpgradeOverTCP;
	private static volatile boolean initialCheckForUpdateInProgress;

	public final String[] fetchUpgradeMap(int majorVersion, boolean fetchInhouseMap) {
		URL[] urls;
		if(SolartechVsAgile.solartech) {
			if(fetchInhouseMap) {
				urls = TRAFIX_INHOUSE_UPDATE_URLS[majorVersion - 1];
			} else {
				urls = TRAFIX_UPDATE_URLS[majorVersion - 1];
			}
		} else {
			if(fetchInhouseMap) {
				urls = AGILITY_INHOUSE_UPDATE_URLS[majorVersion - 1];
			} else {
				urls = AGILITY_UPDATE_URLS[majorVersion - 1];
			}
		}
		for(URL url : urls) {
			// try to get the data
			try {
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				if(upgrade_map_fetch_date[majorVersion - 1] > 0) conn.setIfModifiedSince(upgrade_map_fetch_date[majorVersion - 1]);
				conn.connect();
				int response = conn.getResponseCode();
				if(response == HttpURLConnection.HTTP_OK) {
					Object content = conn.getContent();
					if(content instanceof InputStream) {
						upgrade_map_content[majorVersion - 1] = FileUtils.slurp((InputStream)content).split("\n");
						upgrade_map_fetch_date[majorVersion - 1] = System.currentTimeMillis();
						break;
					}
				} else if(response == HttpURLConnection.HTTP_NOT_MODIFIED) {
					break;
				}
				conn.disconnect();
			} catch(UnknownHostException ex) {
			} catch(FileNotFoundException ex) {
				Log.error("CC3000",ex);
			} catch(IOException ex) {
				Log.error("CC3000",ex);
			}
		}
		return upgrade_map_content[majorVersion - 1];
	}

	private static final class UpgradeInfo {
		public String version;
		public String url;
		public String[] jarURLs;
		public String commandLineAugment;
		public String jreUrl;
		public int javaSpecificationVersion;
	};

	// accepts both the "1.x" and the plain "x" forms of java.specification.version
	private static int getCurrentJavaSpecificationVersion() {
		int returnVal = 0;

		String versionProperty = System.getProperty("java.specification.version");
		if ((versionProperty != null) && (versionProperty.length() > 0)) {
			try {
				String[] parts = versionProperty.split("\\.");
				if (parts.length > 1) {
					returnVal = Integer.parseInt(parts[1]);
				} else {
					returnVal = Integer.parseInt(parts[0]);
				}
			} catch (NumberFormatException x) {
				Log.error("CC3000","cannot parse java.specification.version");
			}
		}

		return returnVal;
	}

	public static final UpgradeInfo fetchCC3000UpgradeMap() {
		URL[] urls;
		urls = (SolartechVsAgile.solartech) ? CC_3000_UPDATE_URLS : AGILITY_3000_UPDATE_URLS;

		for(URL url : urls) {
			// try to get the data
			try {
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				if(cc3000_update_info_fetch_date > 0) conn.setIfModifiedSince(cc3000_update_info_fetch_date);
				conn.connect();
				int response = conn.getResponseCode();
				if(response == HttpURLConnection.HTTP_OK) {
					Object content = conn.getContent();
					if(content instanceof InputStream) {
						String[] parts = FileUtils.slurp((InputStream)content).split("\t");
						latestCC3000Version = parts[0].trim();
						latestCC3000UpdateURL = parts[1].trim();
						cc3000_update_info_fetch_date = System.currentTimeMillis();
						break;
					}
				} else if (response == HttpURLConnection.HTTP_NOT_MODIFIED) {
					break;
				}
				conn.disconnect();
			} catch(UnknownHostException ex) {
			} catch(FileNotFoundException ex) {
				Log.error("CC3000",ex);
			} catch(IOException ex) {
				Log.error("CC3000",ex);
			}
		}
		UpgradeInfo info = new UpgradeInfo();
		info.version = latestCC3000Version;
		info.url = latestCC3000UpdateURL;

		return info;
	}

	private static final UpgradeInfo fetchCommandCenterUpgradeMap() {
		for(URL url : getUpgradeURLs()) {
			// try to get the data
			try {
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				if(cc3000_update_info_fetch_date > 0) conn.setIfModifiedSince(cc3000_update_info_fetch_date);
				conn.connect();
				int response = conn.getResponseCode();
				if(response == HttpURLConnection.HTTP_OK) {
					Object content = conn.getContent();
					if(content instanceof InputStream) {
						String[] lines = FileUtils.slurp((InputStream)content).split("\n");
						cc3000_update_info_fetch_date = System.currentTimeMillis();
						UpgradeInfo info = new UpgradeInfo();
						int versionIndex = 0;
						if (lines.length > 3) {
							versionIndex = 3;
						}
						int jarsIndex = versionIndex + 1;
						int commandLineIndex = versionIndex + 2;
						String[] parts = lines[versionIndex].split("\t");
						info.version = parts[0];
						info.url = parts[1];
						if (parts.length > 2) {
							String[] specStrings = parts[2].split("\\.");
							if (specStrings.length > 1) {
								info.javaSpecificationVersion = Integer.parseInt(specStrings[1]);
							} else {
								info.javaSpecificationVersion = Integer.parseInt(specStrings[0]);
							}
							addJreUpgradeInfo(info);
						}
						info.jarURLs = (lines.length > jarsIndex) ? lines[jarsIndex].split("\t") : new String[0];
						info.commandLineAugment = (lines.length > commandLineIndex) ? lines[commandLineIndex] : "";
						lastUpgradeInfo = info;
						return info;
					}
				} else if (response == HttpURLConnection.HTTP_NOT_MODIFIED) {
					return lastUpgradeInfo;
				}
				conn.disconnect();
			} catch(UnknownHostException ex) {
			} catch(FileNotFoundException ex) {
				Log.error("CC3000",ex);
			} catch(IOException ex) {
				Log.error("CC3000",ex);
			}
		}
		return null;
	}

	private static final void addJreUpgradeInfo(UpgradeInfo info) {
		if (info.javaSpecificationVersion > 0) {
			String os = System.getProperty("os.name");
			for(URL url : getJreUpgradeURLs()) {
				// try to get the data
				try {
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.connect();
					int response = conn.getResponseCode();
					if(response == HttpURLConnection.HTTP_OK) {
						Object content = conn.getContent();
						if(content instanceof InputStream) {
							String[] lines = FileUtils.slurp((InputStream)content).split("\n");
							for (String line : lines) {
								String[] fields = line.split("\t");
								if (fields.length == 3) {
									String lineJre = fields[0];
									String lineOS = fields[1];
									String lineJreUrl = fields[2];
									if (os.contains(lineOS)) {
										int specVersion = Integer.parseInt(lineJre);
										if (specVersion == info.javaSpecificationVersion) {
											info.jreUrl = lineJreUrl;
										}
									}
								}
							}
						}
					} else {
						Log.error("CC3000","Failed to get %s", url);
					}
					conn.disconnect();
				} catch(UnknownHostException ex) {
				} catch (NumberFormatException ex) {
					Log.error("CC3000",ex);
				} catch(FileNotFoundException ex) {
					Log.error("CC3000",ex);
				} catch(IOException ex) {
					Log.error("CC3000",ex);
				}
			}
		} else {
			return;
		}
	}

	static URL[] getUpgradeURLs() {
		URL[] urls = new URL[0];
		if(SMARTZONE) {
			if(App.hasThePower || preferences.getBoolean("Command Center Use Development Upgrades", false)) {
				urls = SMARTZONE_INHOUSE_UPDATE_URLS;
			} else urls = SMARTZONE_UPDATE_URLS;
		} else {
			if(App.hasThePower && preferences.getBoolean("Command Center Use Pre-Release Upgrades", false)) {
				urls = COMMAND_CENTER_PRERELEASE_UPDATE_URLS;
			} else if(App.hasThePower || preferences.getBoolean("Command Center Use Development Upgrades", false)) {
				urls = COMMAND_CENTER_INHOUSE_UPDATE_URLS;
			} else urls = COMMAND_CENTER_UPDATE_URLS;
		}
		return urls;
	}

	static URL[] getJreUpgradeURLs() {
		URL[] urls = new URL[0];
		if(App.hasThePower && preferences.getBoolean("Command Center Use Pre-Release Upgrades", false)) {
			urls = JRE_PRERELEASE_UPDATE_URLS;
		} else if(App.hasThePower || preferences.getBoolean("Command Center Use Development Upgrades", false)) {
			urls = JRE_INHOUSE_UPDATE_URLS;
		} else {
			urls = JRE_UPDATE_URLS;
		}
		return urls;
	}

	HashMap<String, String> defaultConfigForMessageRendering;

	public volatile StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;

	public volatile SolarNetControlProtocol solarnetControlProtocol;

	public MsgUserAccount solarnetAccount;
	public SolarNetDebugLogViewer debugLogViewer;
    public StatusMessage statusMessage;

}
