package com.seltanex.commandcenter;
import com.seltanex.gui.LargeOptionDialog;
import com.seltanex.gui.TR;
import com.seltanex.gui.TextDialog;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.MsgDebug;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.carrier.MsgGetBadBatteryReport;
import com.seltanex.protocols.carrier.MsgGetReleasedTRAFIXVersions;
import com.seltanex.protocols.carrier.MsgRevisionNotes;
import com.seltanex.protocols.carrier.MsgSetStatusMessage;
import com.seltanex.protocols.carrier.MsgSetTermsAndConditions;
import com.seltanex.protocols.carrier.MsgSoftwareVersionReport;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgGetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.solarnet.StatusMessage;
import com.seltanex.util.BadBatteryReportData;
import com.seltanex.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

/**
 * Central window of Command Center: keeps the SolarNet connections, the pages for each asset type
 * and the assets of the selected organization, and adapts menus and tabs to the rights of the
 * logged-in account.
 */
public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
	public static boolean SMARTZONE = false;
	
	static JFrame frame;
	
	JTabbedPane topLevelTabs = null;

	public MapPage mapPage;

	public PowerUnitMessageBoardPage powerManagementPage;
	public PowerUnitRadarSpeedTrailerPage rstManagementPage;
	public PowerUnitSpeedLimitTrailerPage sltManagementPage;
	public PowerUnitForeignSensorsPage foreignSensorsManagementPage;
	public PowerUnitArrowBoardPage powerArrowBoardPage;
	public PowerUnitSolarCommSensorPage solarCommTrafficSensorPage;
	public AccountManagementPage accountsPage;
	public OrganizationManagementPage organizationsPage;
	public JMenuItem organizationSettingsMenuItem;

	public JMenuItem commandCenterReleaseNotesMenuItem;
	public JMenuItem solarnetTermsOfServiceMenuItem;
	public JMenuItem developmentReleasesMenuItem;
	public JMenuItem developmentPreReleasesMenuItem;
	public JMenuItem tmpSmartzoneMenuItem;


	/**
	 * Single instance used by the static accessors below; they throw NullPointerException if
	 * called before it is set.
	 */
	static CommandCenter controlCenter;
	

	/** The server credential of the current connection to SolarNet. */
	public volatile ServerCredential serverCredential;
	/** The librarian protocol connection to SolarNet. */
	public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;
	public static volatile CarrierControlProtocol carrierControlProtocol;
	
	
	/** The asset data for the currently selected organization. */
	HashMap<String, PowerUnit> assets = new HashMap<String, PowerUnit>();
	
	private JMenuItem solarnetLogsMenuItem;
	private JMenuItem solarnetLibraryBoardMenuItem;

	/**
	 * Thread pool for I/O operations (such as network data fetching)
	 * in order to keep UI threads from blocking.
	 */
	public static ExecutorService ioThreadPool;

	private JMenuItem solarnetStatusMessageMenuItem;

	private JMenuItem solarnetClearStatusMessageMenuItem;

	private final ArrayList<Component> powerComponents = new ArrayList<Component>();

	private final ArrayList<Component> powerAlternativeComponents = new ArrayList<Component>();
	
	public volatile SolarNetControlProtocol solarnetControlProtocol;
	public MsgUserAccount solarnetAccount;
	public SolarNetDebugLogViewer debugLogViewer;
	
	public StatusMessage statusMessage;

	public static String currentSolarNetOrganizationName;
	
	private void adaptToNewAccount()
	{
		try
		{
			Log.info("CC3000","adaptToNewAccount: %s / %s",serverCredential.organization,serverCredential.username);
		
			if(mapPage==null)
				System.out.println("Map Page is null!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

			// Throws NullPointerException when mapPage is null; the outer catch only logs it, so
			// every later step of adapting to the account is skipped.
			mapPage.adaptToAccount(solarnetAccount);
			powerManagementPage.adaptToAccount(solarnetAccount);
			powerArrowBoardPage.adaptToAccount(solarnetAccount);
			sltManagementPage.adaptToAccount(solarnetAccount);
			rstManagementPage.adaptToAccount(solarnetAccount);
			solarCommTrafficSensorPage.adaptToAccount(solarnetAccount);
			foreignSensorsManagementPage.adaptToAccount(solarnetAccount);


			if(solarnetAccount.canCreateAccounts)
			{
	            if (accountsPage == null)
	            	accountsPage = new AccountManagementPage(this);
	            // The tab lookup is by its translated title, so adding or removing it must use the
	            // same TR key or a second Accounts tab is added on every call.
	            if (topLevelTabs.indexOfTab(TR.get("Accounts")) == -1)
				{
					topLevelTabs.add(TR.get("Accounts"),accountsPage);
				}

	            // Account and organization lists are fetched on the I/O pool so the caller's
	            // thread does not wait on the network.
	            ioThreadPool.submit(this::requestSolarnetAccounts);
			}
			else if(accountsPage != null && topLevelTabs.indexOfTab(TR.get("Accounts")) != -1)
			{
				topLevelTabs.remove(accountsPage);
			}
			
			if(solarnetAccount.canCreateOrganizations)
			{
	            if (organizationsPage == null)
	            	organizationsPage = new OrganizationManagementPage(this);
	            if (topLevelTabs.indexOfTab(TR.get("Organizations")) == -1)
				{
					topLevelTabs.add(TR.get("Organizations"),organizationsPage);
				}

	            ioThreadPool.submit(this::requestSolarnetOrganizations);
			}
			else if(topLevelTabs.indexOfTab(TR.get("Organizations")) != -1)
			{
				topLevelTabs.remove(organizationsPage);
			}
			
			Log.info("CC3000","adaptToNewAccount:");
			// All requests for units, notifications and the library go out in order on one pool
			// task, so a failure in any send skips the requests after it.
			ioThreadPool.submit(() -> {
	    		try
	    		{
	    			Log.info("CC3000","adaptToNewAccount: requesting unit list");
		            MsgGetUnitList getList = new MsgGetUnitList();
		    	    solarnetControlProtocol.sendMessage(getList);

		    	    
		    	    solarnetControlProtocol.sendMessage(new MsgGetNotifications());
		    	    
		    	    // get the library of text and images
		    	    Log.info("CC3000","adaptToNewAccount: fetching library information.");

		    	    MsgLibraryDescription getLibraryDescription = new MsgLibraryDescription();
		    	    // query = true asks the server for the library description;
		    	    // setLibraryFontFamily sends the same message with query = false to change it.
		    	    getLibraryDescription.query = true;
		    	    solarnetControlProtocol.sendMessage(getLibraryDescription);

		    	    solarnetLibrarianProtocol.requestItemList();
		    	    solarnetLibrarianProtocol.requestLibraryItemList("Reference");
	    		}
	    		catch(Exception ex)
	    		{
	    			Log.error("CC3000",ex);
	    			
	    			alert("Error communicating with server: "+ex);
	    		}
	        });
			
			organizationSettingsMenuItem.setVisible(solarnetAccount.canCreateAccounts);

			solarnetLogsMenuItem.setVisible(solarnetAccount.canConfigureUnit);

			solarnetLibraryBoardMenuItem.setVisible(solarnetAccount.canCreateAccounts);

			solarnetStatusMessageMenuItem.setVisible(solarnetAccount.isSuperUser);
			
			solarnetClearStatusMessageMenuItem.setVisible(solarnetAccount.isSuperUser);
			
			solarnetTermsOfServiceMenuItem.setVisible(solarnetAccount.isSuperUser);
			
			commandCenterReleaseNotesMenuItem.setVisible(solarnetAccount.isSuperUser);
			
			developmentPreReleasesMenuItem.setVisible(App.hasThePower);
			
			developmentReleasesMenuItem.setVisible(solarnetAccount.canCreateOrganizations);
			
			// The SmartZone menu item is shown only for organizations whose name begins with one
			// of these two prefixes.
			tmpSmartzoneMenuItem.setVisible(serverCredential.organization.startsWith("SolarTech") || serverCredential.organization.startsWith("Solar Technology"));
			Log.info("CC3000","Setting smartzone menu item to %b because organization is %s",tmpSmartzoneMenuItem.isVisible(),serverCredential.organization);
			
			// Components in powerComponents and powerAlternativeComponents get opposite
			// visibility, so exactly one of the two sets is shown.
			for(Component c : powerComponents)
			{
				c.setVisible(solarnetAccount.canCreateOrganizations||App.hasThePower);
			}
			
			for(Component c : powerAlternativeComponents)
			{
				c.setVisible(!solarnetAccount.canCreateOrganizations&&!App.hasThePower);
			}
			
			powerArrowBoardPage.patternChangesEnabled(solarnetAccount.canChangeArrowboardPatterns);
			
			if(SMARTZONE)
				ioThreadPool.submit(this::requestSmartzoneData);
			
			// The title is set last, so when an earlier step throws, the title still names the
			// previous account.
			frame.setTitle("Command Center ["+serverCredential.organization+":"+serverCredential.username+"]");
		}
		catch(Exception ex)
		{
			Log.error("CC3000",ex);
		}
	}
	
	public static CmsUnitsData getUnitsData()
	{
		return controlCenter.unitsData;
	}
	
	public static Map<String, PowerUnit> getAssets()
	{
		return controlCenter.assets;
	}
	
	public static SmartZoneMapPage getSmartZoneMapPage()
	{
		return controlCenter.smartZoneMapPage;
	}
	
	public static PowerUnit getAsset(String id)
	{
		return controlCenter.assets.get(id);
	}
	
	/**
	 * Returns a new array each call, in the HashMap's unspecified order; an empty asset map gives
	 * an empty array.
	 */
	public static UnitData[] getAssetsAsUnitData()
	{
		ArrayList<UnitData> list = new ArrayList<UnitData>();
		for(PowerUnit asset : controlCenter.assets.values())
		{
			list.add(asset.unitData);
		}
		
		return list.toArray(UnitData.NULL_ARRAY);
	}
	
	public static AccountManagementPage getAccountPage()
	{
		return controlCenter.accountsPage;
	}

	/**
	 * Ask SolarNet to create a new unit from the given unit data.
	 * @param unit the data of the unit to create.
	 */
	public static void createNewUnit(UnitData unit)
	{
		// The handler is queued before the message is sent so the server's reply cannot arrive
		// before anything waits for it.
		controlCenter.enqueueResponseHandler((response) -> {
			if(!response.success)
			{
				alert("Unable to create unit: "+response.reason);
			}
		});

		MsgCreateUnit cu = new MsgCreateUnit(null,unit);
		
		// A negative assetType means none was set, so 0 is sent instead.
		if(unit.assetType >= 0)
		{
			cu.assetType = unit.assetType;
		}
		else
		{
			cu.assetType = 0;
		}
		
		cu.name = unit.id;
		cu.connectionType = unit.connectionType;
		cu.connectionAddress = unit.connectionAddress;
		cu.password = unit.password;
		
		// foreign sensor units carry their external service settings
		if(cu.assetType == 7)
		{
			cu.foreignSensorUsername = unit.foreignSensorUsername;
			cu.foreignSensorClientId = unit.foreignSensorClientId;
			cu.foreignSensorClientSecret = unit.foreignSensorClientSecret;
			cu.foreignSensorId = unit.foreignSensorId;
			cu.foreignSensorApi = unit.foreignSensorApi;
			cu.foreignSensorWebPageUrl = unit.foreignSensorWebPageUrl;
		}
		cu.description = unit.description;
		cu.active = true;
        try
		{
			controlCenter.solarnetControlProtocol.sendMessage(cu);			
		}
		catch(IOException ex)
		{
			Log.warn("CC3000",ex);
		}
	}
	
	/**
	 * Handles carrier control packets from SolarNet and shows their results in dialogs.
	 */
	class MyCarrierControlPacketHandler extends CarrierControlPacketHandler
	{
		@Override
		public void debugLog(MsgDebugLog msg)
		{
			if( debugLogViewer == null )
			{
				debugLogViewer = new SolarNetDebugLogViewer(CommandCenter.this);
			}
			debugLogViewer.handleLogs(msg);
		}

		@Override
		public void statusMessage(MsgSetStatusMessage msg)
		{
			// Keep the current status message.
			statusMessage = msg.message;
		
			if( statusMessage != null )
			{
				// Let the user know the status/annoucement message on SolarNet
				long expirationDate = statusMessage.expirationDate;
				String message_text = statusMessage.message;

				// Prevent old statuses from showing up
				// expirationDate <= 0 means indefinite message
				if( (expirationDate <= 0 || expirationDate > System.currentTimeMillis()) && message_text != null && !"".equals(message_text) )
				{
					info(message_text);
				}
			}
		}

		@Override
		public void debug(MsgDebug msg)
		{
			if( msg.result != null && !"".equals(msg.result) )
			{
				// The flags are checked in this order, and the first one set decides which report
				// is shown; a result with no flag set is treated as a failed upgrade report.
				if( msg.checkForDuplicateSolarcomms )
				{
					@SuppressWarnings("unused") // For the effect of making the dialog.
					TextDialog dialog = new TextDialog("Duplicate Unit Reports", msg.result);
				}
				else if( msg.fetchDuplicateSolarcommsInSolarTechOrganization )
				{
					// The result is a tab-separated list of unit IDs; e.g. "a\tb" gives two IDs
					// and asks about 2 duplicates.
					String[] ids = msg.result.trim().split("\t");
					int query = JOptionPane.showConfirmDialog(frame, "Eliminate "+ids.length+" duplicates from SolarTech?");

					if( query == JOptionPane.OK_OPTION )
					{
						for(String id : ids)
						{
							PowerUnit asset = assets.get(id);
							
							if( asset != null )
							{
								// The unit is changed on a copy, so the cached asset data changes
								// only through updateUnit.
								UnitData ud = new UnitData(asset.unitData);

								ud.active = false;
								ud.deleted = true;
								ud.solarnetOrganization = null;
								ud.connectionAddress = null;
								ud.connectionType = null;
								ud.useConnectionlessProtocol = false;
								ud.password = null;
								// The ID is kept inside the new text so the deleted record still
								// shows which unit it duplicated.
								ud.solarcommID = "[deleted duplicate of "+ud.solarcommID+"]";

								controlCenter.updateUnit(ud);
								
								Log.info("CC3000","Deleted %s",id);
							}
							else
							{
								Log.error("CC3000","Don't have a unit with ID %s",id);
							}
						}
					}
				}
				else if (msg.deleteFontFromDatabase)
				{
					// msg.result was already checked to be non-empty above, so the else branch
					// here is never reached.
					if (msg.result != null && !msg.result.isEmpty())
					{
						info("Removed font " + msg.result + ", with md5 " + msg.targetDeleteFontMd5 + ", from the database.");
					}
					else
					{
						alert("Font with md5 " + msg.targetDeleteFontMd5 + " couldn't be removed.");
					}
				}
				else if( msg.getUnitTimes )
				{
					@SuppressWarnings("unused") // For the effect of making the dialog.
					TextDialog dialog = new TextDialog("Organization Unit Time Report", msg.result);
				}
				else
				{
					@SuppressWarnings("unused") // For the effect of making the dialog.
					TextDialog dialog = new TextDialog("Failed Upgrade Report", msg.result);
				}
			}
		}

		@Override
		public void termsAndConditions(MsgSetTermsAndConditions msg)
		{
			LargeOptionDialog d = new LargeOptionDialog( frame, 
							TR.get("Terms and Conditions"), 
							msg.terms, 
							TR.get("I Agree"),
							TR.get("I Refuse"),
							false, 
							false );

			if( d.queryUser()==true )
			{
				msg.agree = true;
				msg.query = false;
				msg.terms = null;
				// The agreement is sent back on the same message with its terms cleared, so the
				// long text is not sent again.
				msg.smartzone = SMARTZONE;
				try
				{
					CommandCenter.carrierControlProtocol.send(msg);
				}
				catch(Exception | Error ex)
				{
					Log.warn("CC3000",ex);

					alert("Unable to record agreement on the server: "+ex);
				}
			}
			else
			{
				alert("We are sorry that you cannot agree to the terms and conditions of using Command Center.");
				// Refusing the terms ends the program at once; Command Center cannot be used
				// without agreeing.
				System.exit(0);
			}
		}

		@Override
		public void revisionNotes(MsgRevisionNotes msg)
		{
			LargeOptionDialog d = new LargeOptionDialog( frame, 
							TR.get("Release Notes"), 
							msg.notes, 
							TR.get("Acknowledge"),
							TR.get("Review Later"),
							false, 
							true );

			// Choosing Review Later sends nothing, so the server can present the notes again.
			if( d.queryUser()==true )
			{
				msg.query = false;
				msg.acknowledgeNotes = true;
				msg.notes = null;
				try
				{
					CommandCenter.carrierControlProtocol.send(msg);
				}
				catch(Exception | Error ex)
				{
					Log.warn("CC3000",ex);

					alert("Unable to record review on the server: "+ex);
				}
			}
		}

		@Override
		public void badBatteryReport(MsgGetBadBatteryReport msg)
		{
			// The same message type serves as both the outgoing request and the server's reply.
			if( msg.isRequest() )
			{
				try
				{
					carrierControlProtocol.send(msg);
				}
				catch ( IOException ex )
				{
					Log.warn("CC3000", ex);
					alert("Unable to request Bad Battery Report");
				}
			}
			else if ( msg.isResponse() && msg.hasReport() )
			{
				List<BadBatteryReportData> report = msg.getReport();

				if ( report != null )
				{
					new BadBatteryReportDialog( frame, currentSolarNetOrganizationName, report ).setVisible(true);
				}
			}
			else if ( msg.isResponse() )
			{
				Log.info("CC3000", "Received an empty BadBatteryRecord Report Response");
				alert("Received an empty Bad Battery Report");
			}
		}

		@Override
		public void getReleasedTRAFIXSoftwareVersions(MsgGetReleasedTRAFIXVersions msg)
		{
			Log.info("CC3000", "Received list of software versions");

			if( msg.isResponse() && msg.hasVersions() )
			{
				JPanel panel = new JPanel(new BorderLayout());

				JComboBox<String> comboBox = new JComboBox<>(msg.getVersions().toArray(new String[0]));

				// Select the last version by default
				comboBox.setSelectedIndex(msg.getVersions().size() - 1);

				JCheckBox checkBox = new JCheckBox("Include Disconnected Units");
				checkBox.setSelected(false);

				panel.add(new JLabel("Find units whose software version is before:"), "Before");
				panel.add(comboBox, "Center");
				panel.add(checkBox, "Last");

				int retVal = JOptionPane.showConfirmDialog(null, panel, SoftwareVersionReportDialog.REPORT_TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

				if( retVal == JOptionPane.OK_OPTION )
				{
					String selectedTargetSoftwareVersion = (String) comboBox.getSelectedItem();

					if( selectedTargetSoftwareVersion == null || selectedTargetSoftwareVersion.isEmpty() )
						return;

					MsgSoftwareVersionReport req = new MsgSoftwareVersionReport();
					req.setTargetSoftwareVersion(selectedTargetSoftwareVersion);
					req.setIncludeDisconnectedUnits(checkBox.isSelected());

					try
					{
						carrierControlProtocol.send(req);
					}
					catch( IOException ex )
					{
						Log.warn("CC3000", ex);
						alert("Unable to request Software Version Report");
					}
				}
			}
		}

		@Override
		public void getSoftwareVersionReport(MsgSoftwareVersionReport msg)
		{
			if( msg.isResponse() && msg.hasReport() )
			{
				new SoftwareVersionReportDialog(frame, msg.getReport()).setVisible(true);
			}
			else if( msg.isResponse() )
			{
				Log.info("CC3000", "Received an empty Software Version Report Response");
				alert("Received an empty Software Version Report");
			}
		}
	}
	
	@Override
	public void connectionClosed(SecureProtocol protocol)
	{
		// Only a null protocol triggers the reconnect; a close reported for a specific protocol is
		// ignored.
		if(protocol==null)
		{
			Log.info("CC3000","Connection closed!!!!!");
			
			for(PowerUnit unit : assets.values())
			{
				unit.connectionClosed();
			}
			
			// Reconnects on a new thread after a one second pause so the closing connection's
			// thread is not blocked and the server is not hammered at once.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Utilities.sleep(1000);
					try
					{
						connectToSolarNet();
					}
					catch(Exception | Error ex)
					{
						Log.error("CC3000",ex);
					}
				}
				
			}).start();
			return;
		}
		
	}
	
	public static void unitTransientDataChanged()
	{
		if(controlCenter.mapPage!=null)
			controlCenter.mapPage.unitTransientDataChanged();
		
		if(controlCenter.powerManagementPage!=null)
			controlCenter.powerManagementPage.unitTransientDataChanged();
	}
	
	public void setLibraryFontFamily(String fontFamily)
	{
		// Change/set the default font to use when generating messages sent to units.
		try
		{
			System.out.println("Setting the font family to "+fontFamily);
			MsgLibraryDescription msg = new MsgLibraryDescription();
			msg.query = false;
			// width = -1 leaves the library width unchanged and sets only the font family.
			msg.width = -1;
			msg.fontFamily = fontFamily;
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CC3000",ex);
		}
	}

	public static OperatingEnvironment getOperatingEnvironment()
	{
		return controlCenter;
	}
	
	public static MessageManagementPage getLibraryManager()
	{
		return controlCenter.libraryManager;
	}
}
