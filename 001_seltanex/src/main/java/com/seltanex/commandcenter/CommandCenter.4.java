package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnit;
import com.seltanex.protocols.solarnetcontrol.MsgFont;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgReportConnectedness;
import com.seltanex.protocols.solarnetcontrol.MsgReportDisplayHistory;
import com.seltanex.protocols.solarnetcontrol.MsgReportSensorPerformance;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioSnapshot;
import com.seltanex.protocols.solarnetcontrol.MsgSensorArchive;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSensorRecords;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.protocols.solarnetcontrol.MsgUnitDisplayRecord;
import com.seltanex.protocols.solarnetcontrol.MsgUnitPerformanceHistory;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.RunnableWithParameter;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.function.Consumer;
import javax.swing.event.ChangeListener;

public class CommandCenter 
    implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener,
    DisconnectListener
{

    public JobsitesPage jobsitesPage = null;
    public ScenarioPage scenarioPage = null;
    public MapPage mapPage;
    public SmartZoneMapPage smartZoneMapPage;
    public PowerUnitMessageBoardPage powerManagementPage;
    public AccountManagementPage accountsPage;
    public OrganizationManagementPage organizationsPage;
    MessageManagementPage libraryManager;
    OrganizationSettingsDialog organizationSettingsDialog = null;

    private static final ArrayList<Consumer<MsgItsDataSources>> itsDataSourceHandlers = new ArrayList<>();

    public final LocalDisplayFontManager localFontManager;
    static CommandCenter controlCenter;
    public static LocalDisplayFontManager displayFontManager;
    private int localBoardWidth = 48;
    private int localBoardHeight = 27;
    private WaitLock initialRequestLock = new WaitLock();

    public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;

    HashMap<String, PowerUnit> assets = new HashMap<>();
    public OrganizationPerformanceReportDialog reportDialog;
    public UnitDisplayHistoryDialog displayDialog;
    private LibraryDisplayPanelConfigDialog libraryDisplayPanelConfigurationDialog;
    public MsgOrganizationSettings organizationSettings;
    protected FindUnitDialog findUnitDialog;
    private SmartZoneSensorsPage sensorsPage;

	public static volatile MsgExecutionRecord mostRecentSmartZoneExecutionRecord;

	public volatile SolarNetControlProtocol solarnetControlProtocol;

    private final UnitPositionHistoryDialog unitPositionHistoryDialog = new UnitPositionHistoryDialog();
    
    private class MySolarnetControlPacketHandler 
        extends SolarNetControlPacketHandler
    {
        @Override
		public void userList(MsgUserList msg)
        {
            Log.info("CC3000", "Received the user list: %s", msg);
            if (accountsPage != null)
                accountsPage.userList(msg);
        }
        
		@Override
		public void deleteUser(MsgDeleteUserAccount msg) {
		}

		@Override
		public void deleteUnit(MsgDeleteUnit msg) {
		}
		@Override
		public void setCurrentUnit(MsgSetCurrentUnit msg) {
		}
		@Override
		public void setCurrentOrganization(MsgSetCurrentOrganization msg) {
		}
		@Override
		public void organizationList(MsgOrganizationList msg) {
			if (organizationsPage != null)
			    organizationsPage.organizationsList(msg);
		}

		@Override
		public void libraryDescription(MsgLibraryDescription msg) {
		    Log.info("CC3000", "libraryDescription(%s)", msg);
		    
		    // This message is a reply to a font-family query for the panel configuration dialog,
		    // not a library description. It must not change board sizes or fonts, so the method
		    // stops here.
		    if (msg.availableFontFamilies) {
		        if (libraryDisplayPanelConfigurationDialog != null) {
		            libraryDisplayPanelConfigurationDialog.setFontFamilies(msg.fontFamilies, msg.fontFamily);
		        }
		        return;
		    }
		    
		    {
		        File fontDir = new File("local_fonts");
	            File fontListFile = new File(fontDir+File.separator+"fontList.txt");
                // The board dimensions are stored before the empty-font check. A library with no
                // fonts still updates the sizes, but it never sets up the font manager or the
                // library manager.
                controlCenter.localBoardWidth = msg.width;
                controlCenter.localBoardHeight = msg.height;
                controlCenter.powerManagementPage.boardWidth = msg.width;
                controlCenter.powerManagementPage.boardHeight = msg.height;
                
                Log.info("CC3000","libraryDescription: fonts == " + msg.fonts);
    		    if (msg.fonts == null ||
    		        msg.fonts.size() == 0) {
    		        return;
    		    }
    		    // The on-disk font list only says a previous download finished. Every font must
    		    // also resolve in the current manager before the disk copy is reused.
    		    boolean have_all_fonts = fontListFile.exists();
    		    // With no font manager loaded yet, nothing can be checked, so all fonts are
    		    // treated as missing and fetched.
    		    if (displayFontManager != null) {
        		    for (FontDescriptionBlock desc : msg.fonts) {
        		        String fontName = desc.fontName;
    
        		        DisplayFont font = displayFontManager.getFont(fontName);
        		        if (font == null) {
        		            have_all_fonts = false;
        		            break;
        		        }    		        
        		    }
    		    } else {
    		        have_all_fonts = false;
    		    }
    
    		    // The font list is rewritten before the manager is rebuilt from the directory.
    		    // This keeps the list matched to the fonts of the current library.
    		    if (have_all_fonts) {
                    writeFontList(msg.fonts);
    		        Log.info("CC3000", "We have all of the fonts for the account library, going with the font manager from disk.");
                    displayFontManager = new LocalDisplayFontManager(fontDir.getPath());
                    controlCenter.powerManagementPage.messageManager.setDisplayParameters(msg.width, msg.height);
                    controlCenter.mapPage.messageManager.setDisplayParameters(msg.width, msg.height);
                    // The library manager is given its librarian, dimensions, environment and then
                    // the new font manager, all on every successful path. Both the disk path and
                    // the download path repeat this sequence.
                    libraryManager.setLocalLibrarian(solarnetLibrarianProtocol);
                    libraryManager.setLocalDimensions(msg.width, msg.height);
                    libraryManager.setOperatingEnvironment(CommandCenter.this);
                    libraryManager.setFontManager(displayFontManager);
    		        if (powerManagementPage != null)
    		            libraryManager.setLocalMediaFetcher(powerManagementPage);
    		        return;
    		    } else {
    		        Log.info("CC3000", "We're missing some fonts for the account library, getting them.");
    		    }
	                // Font fetching runs on its own thread because it blocks for up to a minute
	                // per requested font; running it inline would stall this packet handler and
	                // every message queued behind it.
	                new Thread() {
	                    @Override
                        public void run()
	                    {
	                		ArrayList<WaitLock>locks = new ArrayList<WaitLock>();
	                		
	                		for (FontDescriptionBlock desc : msg.fonts) {
	                			DisplayFont font = null;
	                			if (displayFontManager != null)
	                				font = displayFontManager.getFont(desc.fontName);
	
	                			// A font only counts as present when its md5 matches the server's
	                			// description. A font with the same name but an older md5 is
	                			// fetched again.
	                			if (font == null || !Arrays.equals(desc.md5, font.md5)) {
	                				// This isn't in the display font manager, check the local font manager and write it out.
	                				font = localFontManager.getFont(desc.fontName);
	                				// The local cache is used only when its md5 also matches.
	                				// Otherwise the font falls through to a server request.
	                				if (font != null && Arrays.equals(desc.md5, font.md5)) {
	                					// Yes, use the locally cached version. Write it out, then skip through
	                					// to the next one:
	                					writeLocalFont(font);
	                					continue;
	                				}
	                				
	                		        // This is a no go. Get it from the server.
	                		        try {
	                					// The lock is added to the list before the request goes
	                					// out. If sending throws, the lock is never finished, and
	                					// the waiting loop blocks on it for the full 60 seconds.
	                					WaitLock lock = new WaitLock();
	                					locks.add(lock);
	                		            AugmentedRunnable<DisplayFont> r = new AugmentedRunnable<DisplayFont>() {
	                		                @Override
	                                        public void run(DisplayFont o) {
	                		                    if (o != null) {
	                		                        Log.info("CC3000", "Received font %s", o.name);
	                		                        writeLocalFont(o);
	                		                    } else {
	                		                        Log.warn("CC3000", "Received a null display font object");
	                		                    }	                		                    
	                		                    // The lock is released even when a null font
	                		                    // arrives, so a failed fetch does not hold the
	                		                    // waiting loop for the whole timeout.
	                		                    lock.finish(true);
	                		                }
	                		            };
	                		            // The callback is registered before the request is sent,
	                		            // keyed by the md5 string. This way a fast reply finds its
	                		            // handler waiting; registering after sending could drop
	                		            // the reply.
	                		            fontQueue.add(Utilities.arrayToString(desc.md5), r);
	                
	                		            MsgFont req = new MsgFont();
	                		            req.request = true;
	                		            req.md5 = desc.md5;
	                		            solarnetControlProtocol.sendMessage(req);
	                		            
	                
	                		        } catch (Exception ex) {
	                		            Log.error("CC3000", ex);
	                		        }
	                			}
	                		}
	                        
	                        // Each lock is released by the font callback when the reply arrives.
	                        // The 60000 ms wait is per lock, so with three missing fonts the
	                        // thread can wait up to three minutes before going on with whatever
	                        // arrived.
	                        for (WaitLock lock : locks) {
	                        	lock.waitUntilFinished(60000L);
	                        }
	
    	                    InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/dynamic_layout_fonts.txt");
    	                    if (in != null) {
                                try {
        	                        FileUtils.writeFile(fontDir+File.separator+"dynamic_layout_fonts.txt", in);
        	                        in.close();
                                } catch (Exception ex) {
                                    Log.error("CC3000", ex);
                                }    	                        
    	                    } else {
    	                        Log.error("CC3000", "Unable to read distributed dynamic layout list.");
    	                        alert(TR.get("Unable to store font information: unable to read dynamic layout list."));
    	                    }
    	                    
    	                    Log.info("CC3000", "Got all of the account library fonts from the server, loading up the font manager.");
                            // The list is written only after waiting on the locks. A fetch that
                            // timed out still gets listed, so the next description may reuse the
                            // directory, until the per-font check finds the gap.
                            writeFontList(msg.fonts);
    	                    displayFontManager = new LocalDisplayFontManager("local_fonts");
    	                    controlCenter.powerManagementPage.messageManager.setDisplayParameters(msg.width, msg.height);
    	                    controlCenter.mapPage.messageManager.setDisplayParameters(msg.width, msg.height);
    	                    libraryManager.setLocalLibrarian(solarnetLibrarianProtocol);
    	                    libraryManager.setLocalDimensions(msg.width, msg.height);
    	                    libraryManager.setOperatingEnvironment(CommandCenter.this);
    	                    libraryManager.setFontManager(displayFontManager);
    	                    return;

	                    }   
	                }.start();
		    }
		}

		@Override
		public void organizationSettings(MsgOrganizationSettings msg) {
		    organizationSettings = msg;
		    // Receiving the organization settings completes the initial request. This releases
		    // whatever is waiting on the lock.
		    initialRequestLock.finish();
		}

		/**
		 * The file holds one translated filename per line, in the order the server listed the
		 * fonts. An existing file is deleted first, so nothing from an older list is left behind.
		 */
		private void writeFontList(ArrayList<FontDescriptionBlock> fonts) {
		    try {
                File list_file = new File("local_fonts"+File.separator+"fontList.txt");
                StringBuilder sb = new StringBuilder();
                for (FontDescriptionBlock desc : fonts) {
                    sb.append(LocalDisplayFontManager.translateFontNameToFilename(desc.fontName));
                    sb.append("\n");
                }
                String contents = sb.toString();
                if (list_file.exists()) {
                    list_file.delete();
                }
                FileUtils.writeFile(list_file, contents);
            } catch (Exception ex) {
                Log.error("CC3000", ex);
            }
        }

        /**
         * The directory is created if missing, because the download path may run before the
         * directory exists. Write errors are only logged, so a failed font shows up later as a
         * missing font.
         */
        private void writeLocalFont(DisplayFont o) {
		    File dir = new File("local_fonts");
		    if (!dir.exists())
		        dir.mkdir();
		    FileOutputStream out = null;
		    try {
		        String filename = LocalDisplayFontManager.translateFontNameToFilename(o.name);
		        out = new FileOutputStream("local_fonts"+File.separator+filename);
		        o.write(out);
		        out.flush();
		    } catch (Exception ex) {
		        Log.error("CC3000", ex);
		    } finally {
		        try {
		            if (out != null) out.close();
		        } catch (Exception ex) {
		            Log.error("CC3000", ex);
		        }
		    }
        }

        /**
         * The queue maps an md5 string to the callbacks waiting for that font. The font handler
         * runs them with the received font, which may be null.
         */
        MappedActionQueue<DisplayFont> fontQueue = new MappedActionQueue<>();
		@Override
		public void font(MsgFont msg) {
			fontQueue.runQueue(Utilities.arrayToString(msg.md5), msg.font);
		}

		@Override
		public void positionHistory(MsgPositionHistory msg) {
		    System.out.println("Got the position history " + msg);
		    unitPositionHistoryDialog.unitHistory(msg);
		}

		@Override
		public void findUnit(MsgFindUnit msg) {
			if (findUnitDialog != null)
			    findUnitDialog.results(msg);
		}

		@Override
		public void scenarioList(MsgScenarioList msg) {
			scenarioPage.scenarios(msg);
		}

		@Override
		public void scenarioSnapshot(MsgScenarioSnapshot msg) {
			scenarioPage.snapshots(msg);
		}

		@Override
		public void itsDataSources(MsgItsDataSources msg) {
            if (msg.sources != null
                && smartZoneMapPage != null) {
                for (MsgItsDataSources.ItsSource src : msg.sources) {
                    // Only traffic-service readings without a built-in icon get an icon from the
                    // provider.
                    if (SmartZoneIcons.getSourceIcon(src.readingType) == null &&
                        MsgItsDataSources.ItsSource.isTrafficServiceReadingType(src.readingType)) {
                        // The icon is filled in later by a callback, once the traffic service
                        // provider is available. The source is locked while its icon field is set,
                        // because the callback may run on another thread.
                        smartZoneMapPage.executeWithTrafficServiceProviderWhenAvailable(src.id, new RunnableWithParameter<TrafficServiceProvider>() {
                            private TrafficServiceProvider tsp;
                            private MsgItsDataSources.ItsSource mySource = src;

                            @Override
                            public void run() {
                                synchronized (mySource) {
                                    mySource.iconSuppliedByCallback = tsp.getIcon();
                                }
                            }

                            @Override
                            public void setRuntimeParameter(TrafficServiceProvider runtimeParam) {
                                tsp = runtimeParam;
                            }

                        });
                    }
                }
            }
            
            if (scenarioPage != null) scenarioPage.sources(msg);
            if (sensorsPage != null) sensorsPage.sources(msg);
            if (jobsitesPage != null) jobsitesPage.sources(msg);
            if (smartZoneMapPage != null) smartZoneMapPage.sources(msg);

            // The one-shot handlers are copied and the shared list cleared while holding the lock.
            // They then run outside the lock, so a handler can register itself again without
            // deadlocking. Each handler fires for one message only.
            ArrayList<Consumer<MsgItsDataSources>> handlers = null;
            synchronized(itsDataSourceHandlers) {
                handlers = new ArrayList<> (itsDataSourceHandlers);
                itsDataSourceHandlers.clear();
            }

            for (Consumer<MsgItsDataSources> h : handlers) {
                try {
                    h.accept(msg);
                } catch (Exception | Error ex) {
                    warn(ex);
                }
            }
			
		}

		@Override
		public void executionRecord(MsgExecutionRecord msg) {
			mostRecentSmartZoneExecutionRecord = msg;
			if (scenarioPage != null) scenarioPage.executionRecords(msg);
		}

		@Override
		public void jobsiteList(MsgJobsiteList msg) {
			// The jobsite and scenario pages are called without null checks. This message must not
			// arrive before both pages exist.
			jobsitesPage.jobsites(msg);
			scenarioPage.jobsites(msg);
			jobsitesPage.sources(assets);
			if (smartZoneMapPage != null) {
			    smartZoneMapPage.setUnits(assets.values());
			    smartZoneMapPage.jobsites(msg);
			}
		}

		@Override
		public void sensorHistory(MsgSensorHistory msg) {
		    // Histories spanning under one hour (3,600,000 ms) go to the map page, and longer
		    // spans go to the sensors page. For example, a span of 30 minutes goes to the map.
		    if (msg.endDate - msg.startDate < 60*60*1000) {
		        if (smartZoneMapPage != null)
		            smartZoneMapPage.sensorHistory(msg);
		    } else {
		        if (sensorsPage != null)
		            sensorsPage.sensorHistory(msg);
		    }
		}

		@Override
		public void sensorArchive(MsgSensorArchive msg) {
		    if (sensorsPage != null)
		        sensorsPage.sensorArchive(msg);
		}

		@Override
		public void connectednessHistory(MsgConnectednessHistory msg) {
		    Log.info("CC3000","Got the connectedness history packet.");
		    processConnectednessHistory(msg);
		}

		@Override
		public void sensorRecords(MsgSensorRecords msg) {
			if (sensorsPage != null) sensorsPage.sensorRecords(msg);
		}

        @Override
        public void trafficServiceSensorList(MsgTrafficServiceSensor msg) {
            if (smartZoneMapPage != null)
                smartZoneMapPage.trafficServiceMessage(msg);
            if (sensorsPage != null)
                sensorsPage.trafficServiceMessage(msg);
            if (organizationSettingsDialog != null)
                organizationSettingsDialog.trafficServiceSensorResponse(msg);
        }

		@Override
		public void performanceHistory(MsgUnitPerformanceHistory msg) {
		    // Performance data goes to the report dialog only for report queries. Display records
		    // go there only for non-report queries.
		    if (reportDialog != null && msg.reportQuery)
		        reportDialog.unitPerformance(msg);
		}
		@Override
		public void displayRecords(MsgUnitDisplayRecord msg) {
		    if (displayDialog != null && !msg.reportQuery)
		        displayDialog.displayRecords(msg);
		}
		@Override
		public void reportConnectedness(MsgReportConnectedness msg) {
		    if (reportDialog != null)
		        reportDialog.processConnectednessReport(msg);
		}
        @Override
        public void reportDisplayHistory(MsgReportDisplayHistory msg) {
            if (reportDialog != null)
                reportDialog.processDisplayReport(msg);
        }
        @Override
        public void reportSensorPerformance(MsgReportSensorPerformance msg) {
            if (reportDialog != null)
                reportDialog.processSensorPerformanceReport(msg);
        }

    }

}
