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
import com.seltanex.solarnet.SolarNetStatusMessageCenter;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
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

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
	public static String 		APP_NAME;

	public static boolean SMARTZONE = false;

	List<UnitData>		openCmsUnits;

	JTabbedPane		mainTabs;
	JComponent		mainPane						= null;
	private JobsitesPage	jobsitesPage				= null;
	private ScenarioPage scenarioPage = null;;
	public MapPage		mapPage;

	public PowerUnitMessageBoardPage powerManagementPage;
	public PowerUnitRadarSpeedTrailerPage rstManagementPage;
	public PowerUnitSpeedLimitTrailerPage sltManagementPage;
	public PowerUnitSolarTrakPage solartrakManagementPage;
	public PowerUnitArrowBoardPage powerArrowBoardPage;
	public PowerUnitCameraPage powerCameraPage;
	public PowerUnitSolarCommSensorPage solarCommTrafficSensorPage;

	MessageManagementPage	libraryManager;
	private JMenu		cmsUnitMenu;

	private String		commPort;
	private String		commSpeed;

	private static CommandCenter controlCenter;

	public static LocalDisplayFontManager displayFontManager;

	final LibrarianProtocol	localLibraries;
	
	public static Preferences preferences;
	
	public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;

	// Previously selected tabs, most recent first
	private final ArrayDeque<Component> tabHistory = new ArrayDeque<>();

	private void warn(Throwable ex)
	{
		Log.warn("CC3000",ex);
	}

	public void setInterfaceLanguage(String language)
	{
		try
		{
			FileUtils.writeFile("interface_language.cfg", language);
			alert(TR.get("You must restart the application in order for this change to take effect",language));
		} catch(Exception ex) {
			alert(TR.get("Unable to set the application language:",language)+" "+ex);
		}
	}

	public void createGUIComponentsIfNecessary()
	{
		if (mainPane != null) return;

		mainTabs = new JTabbedPane();
		
		mainTabs.addChangeListener(this);
		
		for(int i=0;i<10;i++)
		{
			mainTabs.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("alt "+i),"Tab "+i);
			mainTabs.getActionMap().put("Tab "+i,new TabChangeAction(i>0?i-1:9));
		}

		libraryManager = new MessageManagementPage(this);
	
		powerManagementPage = new PowerUnitMessageBoardPage(this, solarnetLibrarianProtocol);

		rstManagementPage = new PowerUnitRadarSpeedTrailerPage(this);

		sltManagementPage = new PowerUnitSpeedLimitTrailerPage(this, false, solarnetLibrarianProtocol);
		
		powerArrowBoardPage = new PowerUnitArrowBoardPage(this);

		powerCameraPage = new PowerUnitCameraPage(this);

		solartrakManagementPage = new PowerUnitSolarTrakPage(controlCenter, false, localLibraries);
		
		solarCommTrafficSensorPage = new PowerUnitSolarCommSensorPage(this);

		mapPage = new MapPage(this, solarnetLibrarianProtocol, displayFontManager);

		if (SMARTZONE)
		{
			smartzoneTabs = new JTabbedPane();
			smartzoneTabs.addChangeListener(this::smartzoneTabChanged);
			scenarioPage = new ScenarioPage(solarnetLibrarianProtocol, this);
			smartzoneTabs.addTab(TR.get("Scenarios"), scenarioPage );
			sensorsPage = new SmartZoneSensorsPage();
			smartzoneTabs.addTab(TR.get("Sensors"), sensorsPage);
			jobsitesPage = new JobsitesPage();
			smartzoneTabs.addTab(TR.get("Jobsites"), jobsitesPage);
			smartzoneTabs.addTab(TR.get("Assets"), mainTabs);
			mainPane = smartzoneTabs;
		}
		else
		{
			mainPane = mainTabs;
		}
		
		mainTabs.add(TR.get("Map"), mapPage);
		tabHistory.push(mapPage);
		mainTabs.add(TR.get("CMS Units"), powerManagementPage);
		if(rstManagementPage != null)
			mainTabs.add(TR.get("RST"), rstManagementPage);
		if(sltManagementPage != null)
			mainTabs.add(TR.get("SLT"), sltManagementPage);
		mainTabs.add(TR.get("Arrow Boards"), powerArrowBoardPage);
		mainTabs.add(TR.get("Cameras"), powerCameraPage);
		if(solartrakManagementPage != null)
			mainTabs.add(TR.get("SolarTrak"), solartrakManagementPage);
		mainTabs.add(TR.get("SolarComm Traffic Sensors"), solarCommTrafficSensorPage);
	}

	private class TabChangeAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
		final int target;

		public TabChangeAction(int tab)
		{
			target=tab;
		} // end constructor

		@Override
		public void actionPerformed(ActionEvent ev)
		{
			if (target<mainTabs.getTabCount())
			{
				mainTabs.setSelectedIndex(target);
			}
		} // end method actionPerformed
	} // end class TabChangeAction

	@Override
	public synchronized void manageCmsUnit(UnitData cmsData, boolean switchTo)
	{
		if (!controlCenter.solarnetAccount.canConfigureUnit)
			return;
		
		int index = openCmsUnits.indexOf(cmsData);

		if (index == -1)
		{
			boolean disconnect = false;

			String id = cmsData.id;

			JLayeredPane pane;
			if ("ntcip".equals(cmsData.connectionType))
				mainTabs.addTab(id, pane = new CmsNtcipUnitManagementPane(this, cmsData, commPort, commSpeed, disconnect));
			else
				mainTabs.addTab(id, pane = new CmsUnitManagementPane(this, cmsData, commPort, commSpeed, disconnect));

			try
			{
				mainTabs.setTabComponentAt(mainTabs.indexOfTab(id),new CloseableTabLabel(mainTabs, pane));
			} catch (Exception ex)
			{
				Log.error("CC3000",ex);
			} // end catch()
	
			openCmsUnits.add(cmsData);

			if (switchTo)
			{
				cmsUnitMenu.setEnabled(true);

				mainTabs.setSelectedIndex(mainTabs.getTabCount() - 1);
				((ControlCenterTab)pane).activeTab();
			}
		}
		else if (switchTo)
		{
			mainTabs.setSelectedComponent(findTabComponent(cmsData).getComponent());
		}
	}

	public synchronized static void stopManagingCmsUnit(UnitData cmsData)
	{
		CmsUnitManager manager = controlCenter.findTabComponent(cmsData);
		if (manager != null)
		{
			manager.close();
		}
	}

	private CmsUnitManager findTabComponent(UnitData cmsData)
	{
		for (Component comp : mainTabs.getComponents())
		{
			if (comp instanceof CmsUnitManager
				&& cmsData.equals(((CmsUnitManager) comp).getUnitData()))
			{
				return (CmsUnitManager) comp;
			}
		}

		return null;
	}

	public void removeUnit(CmsUnitManager manager)
	{
		removeTab(manager.getComponent());
		manager.disconnect();
		manager.finish();

		openCmsUnits.remove(manager.getUnitData());
		
		SequenceChooser.unsetLibrarian(manager.getUnitData().id);
		SequenceChooser.unsetMediaFetcher(manager.getUnitData().id);

		if (libraryManager != null)
		{
			libraryManager.removeUnit(manager.getUnitData().id);
		}
	}

	private void removeTab(Component tab)
	{
		tabHistory.pop();
		if (mainTabs.getSelectedComponent()==tab)
		{
			Component comp = tabHistory.peek();
			while( (comp!=null) && (mainTabs.indexOfComponent(comp)==-1) && (! tabHistory.isEmpty()) )
			{
				tabHistory.pop();
				comp = tabHistory.peek();
			}
			if ( (comp!=null) && (mainTabs.indexOfComponent(comp)!=-1) ) mainTabs.setSelectedComponent(comp);
		}
		mainTabs.remove(tab);
	}
	
	private final String[][] upgrade_map_content = { new String[0] , new String[0] , new String[0] };
	private final long[] upgrade_map_fetch_date = { 0L, 0L, 0L };

	private static long cc3000_update_info_fetch_date;
	private static String latestCC3000Version;
	private static String latestCC3000UpdateURL;
	private static UpgradeInfo lastUpgradeInfo;
	
	private static boolean tryUpgradeOverTCP;

	public final String[] fetchUpgradeMap(int majorVersion, boolean fetchInhouseMap)
	{
		URL[] urls;
		if (SolartechVsAgile.solartech)
		{
			if(fetchInhouseMap)
			{
				urls = TRAFIX_INHOUSE_UPDATE_URLS[majorVersion-1];
			}
			else
			{
				urls = TRAFIX_UPDATE_URLS[majorVersion-1];
			}
		}
		else
		{
			if(fetchInhouseMap)
			{
				urls = AGILITY_INHOUSE_UPDATE_URLS[majorVersion-1];
			}
			else
			{
				urls = AGILITY_UPDATE_URLS[majorVersion-1];
			}
		}


		for (URL url : urls)
		{
			try
			{
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				if ( upgrade_map_fetch_date[majorVersion-1]>0 ) conn.setIfModifiedSince(upgrade_map_fetch_date[majorVersion-1]);
				conn.connect();
				final int response = conn.getResponseCode();
				if ( response == 200 )
				{
					final Object content = conn.getContent();
					if ( content instanceof InputStream )
					{
						upgrade_map_content[majorVersion-1] = FileUtils.slurp((InputStream) content).split("\n");
						upgrade_map_fetch_date[majorVersion-1] = System.currentTimeMillis();
						break;
					} // end if
				} else if ( response == 304 ) {
					break;
				} // end if
				conn.disconnect();
			} catch (UnknownHostException ex) {
				//We probably couldn't find the server but that's okay, we're just going to use the old one.
			} catch (FileNotFoundException ex) {
				Log.error("CC3000",ex);
			} catch (IOException ex) {
				Log.error("CC3000",ex);
			} // end catch()
		} // end for()

		return upgrade_map_content[majorVersion-1];
	}

	private final static URL[][] TRAFIX_UPDATE_URLS;
	private final static URL[][] AGILITY_UPDATE_URLS;
	private final static URL[][] TRAFIX_INHOUSE_UPDATE_URLS;
	private final static URL[][] AGILITY_INHOUSE_UPDATE_URLS;

	private static final class UpgradeInfo
	{
		public String version;
		public String url;
		public String[] jarURLs;
		public String commandLineAugment;
	} // end class UpgradeInfo
	
	private static final URL[] CC_3000_UPDATE_URLS;
	private static final URL[] AGILITY_3000_UPDATE_URLS;
	public static final UpgradeInfo fetchCC3000UpgradeMap()
	{
		URL[] urls = SolartechVsAgile.solartech ? CC_3000_UPDATE_URLS : AGILITY_3000_UPDATE_URLS;


		for (URL url : urls)
		{
			try
			{
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				if ( cc3000_update_info_fetch_date>0 ) conn.setIfModifiedSince(cc3000_update_info_fetch_date);
				conn.connect();
				final int response = conn.getResponseCode();
				if ( response == 200 )
				{
					final Object content = conn.getContent();
					if ( content instanceof InputStream )
					{
						String[] parts = FileUtils.slurp((InputStream) content).split("\t");
						latestCC3000Version = parts[0].trim();
						latestCC3000UpdateURL = parts[1].trim();
						cc3000_update_info_fetch_date = System.currentTimeMillis();
						break;
					}
				}
				else if ( response == 304 )
				{
					break;
				}
				conn.disconnect();
			}
			catch (UnknownHostException ex)
			{
				//We probably couldn't find the server but that's okay, we're just going to use the old one.
			}
			catch (FileNotFoundException ex)
			{
				Log.error("CC3000",ex);
			}
			catch (IOException ex)
			{
				Log.error("CC3000",ex);
			}
		}

		UpgradeInfo info = new UpgradeInfo();
		info.version = latestCC3000Version;
		info.url = latestCC3000UpdateURL;
		return info;
	}

	private final static URL[] COMMAND_CENTER_UPDATE_URLS;
	private final static URL[] COMMAND_CENTER_INHOUSE_UPDATE_URLS;
	private final static URL[] SMARTZONE_UPDATE_URLS;
	
	private final static UpgradeInfo fetchCommandCenterUpgradeMap()
	{
		URL[] urls = getUpgradeURLs();

		for (URL url : urls)
		{
			try
			{
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				if ( cc3000_update_info_fetch_date>0 ) conn.setIfModifiedSince(cc3000_update_info_fetch_date);
				conn.connect();
				final int response = conn.getResponseCode();
				if ( response == 200 )
				{
					final Object content = conn.getContent();
					if ( content instanceof InputStream )
					{
						String[] lines = FileUtils.slurp((InputStream) content).split("\n");
						cc3000_update_info_fetch_date = System.currentTimeMillis();
						UpgradeInfo info = new UpgradeInfo();
						String[] parts = lines[0].split("\t");
						info.version = parts[0];
						info.url = parts[1];
						info.jarURLs = (lines.length>1) ? lines[1].split("\t") : new String[0];
						info.commandLineAugment = (lines.length>2) ? lines[2] : "";
						lastUpgradeInfo = info;
						return info;
					}
				}
				else if ( response == 304 )
				{
					return lastUpgradeInfo;
				}
				conn.disconnect();
			}
			catch (UnknownHostException ex)
			{
				// Server not reachable; try the next URL.
			}
			catch (FileNotFoundException ex)
			{
				Log.error("CC3000",ex);
			}
			catch (IOException ex)
			{
				Log.error("CC3000",ex);
			}
		}

		return null;
	}

	static URL[] getUpgradeURLs() {
		URL[] urls = new URL[0];

		if(SMARTZONE) {
			urls = SMARTZONE_UPDATE_URLS;
		} else if(App.hasThePower || preferences.getBoolean("Command Center Use Development Upgrades", false)) {
			urls = COMMAND_CENTER_INHOUSE_UPDATE_URLS;
		} else {
			urls = COMMAND_CENTER_UPDATE_URLS;
		}
		return urls;
	}

	private static void checkForApplicationUpdates(boolean notifyIfNone)
	{
		try
		{

			UpgradeInfo uinfo = fetchCommandCenterUpgradeMap();
			if ( uinfo == null )
			{
				if ( notifyIfNone )
				{
					alert(TR.get("Unable to retrieve upgrade information."));
				}
				return;
			}
			String newVersion = uinfo.version;

			if ( ! ( newVersion==null || "".equals(newVersion) ) )
			{
				if(Utilities.compareVersions("1.1.7-inhouse3", newVersion))
				{
					if ( notifyIfNone ) info(APP_NAME+" "+TR.get("is up to date."));
					return;
				}
			}
			else
			{
				if ( notifyIfNone ) alert(TR.get("Fetched upgrade information, but it appears to be corrupt. Please try again later."));
				return;
			}

			if (
					( !notifyIfNone )
					&& preferences.getBoolean("neverask.cc3000::::"+newVersion,false)
				)
			{
				return;
			}

			delayLoginForUpdate();

			upgradeCommandCenter(uinfo);
		}
		catch (InterruptedIOException ex) {}
		catch (Exception ex)
		{
			Log.error("CC3000",ex);
			tryUpgradeOverTCP = true;
		} // end catch()


		finally
		{
			initialCheckForUpdateInProgress = false;

			if (controlCenter != null)
			{
				endLoginDelayForUpdate();
			} // end if()
		} // end finally
	} // end method checkForApplicationUpdates


	private static void delayLoginForUpdate()
	{
		synchronized (checkingForUpdateLock)
		{
			checkingForUpdateStartTime = 60 * 60 * 1000; // one hour in milliseconds
		} // end synchronized()
	} // end method delayLoginForUpdate

	private static void endLoginDelayForUpdate()
	{
		synchronized (checkingForUpdateLock)
		{
			checkingForUpdateStartTime = -1;
			checkingForUpdateLock.notifyAll();
		} // end synchronized()
	} // endMethod endLoginDelayForUpdate


	protected static long checkingForUpdateStartTime;
	private static final Object checkingForUpdateLock;
	private static volatile boolean initialCheckForUpdateInProgress;
	private SmartZoneSensorsPage sensorsPage;
	private JTabbedPane smartzoneTabs;

	HashMap<String,String> defaultConfigForMessageRendering;
	
	
	public volatile StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;
	public volatile SolarNetControlProtocol solarnetControlProtocol;
	public MsgUserAccount solarnetAccount;
	public SolarNetDebugLogViewer debugLogViewer;

	public SolarNetStatusMessageCenter.StatusMessage statusMessage;
}
