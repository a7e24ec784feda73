package com.seltanex.commandcenter;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnit;
import com.seltanex.protocols.solarnetcontrol.MsgFont;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSensorRecords;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.prefs.Preferences;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeListener;

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener {

    private JobsitesPage jobsitesPage = null;
    private ScenarioPage scenarioPage = null;
    public MapPage mapPage;

    public PowerUnitMessageBoardPage powerManagementPage;

    public OrganizationManagementPage organizationsPage;
    MessageManagementPage libraryManager;
    public final LocalDisplayFontManager localFontManager;

    private static CommandCenter controlCenter;
    public static LocalDisplayFontManager displayFontManager;

    // Local board defaults, changed as time goes on in the SolarnetControlProtocol
    private int localBoardWidth = 48;
    private int localBoardHeight = 27;
    private String localModuleType = "V3/V4/V5";

    public static Preferences preferences;

    public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;

    HashMap<String,PowerUnit> assets = new HashMap<>();

    private LibraryDisplayPanelConfigDialog libraryDisplayPanelConfigurationDialog;

    public MsgOrganizationSettings organizationSettings;

    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler {
	@Override
	public void organizationList(MsgOrganizationList msg) {
	    if (organizationsPage != null) {
		organizationsPage.organizationsList(msg);
	    }
	}

	@Override
	public void libraryDescription(MsgLibraryDescription msg) {
	    // One message type serves two purposes. A font-family listing goes only to the open config
	    // dialog. Any other listing carries the board size and the fonts the account library
	    // needs.
	    if (msg.availableFontFamilies) {
		if (libraryDisplayPanelConfigurationDialog != null) {
		    libraryDisplayPanelConfigurationDialog.setFontFamilies(msg.fontFamilies, msg.fontFamily);
		}
	    } else {
		File fontDir = new File("local_fonts");
		File fontListFile = new File(fontDir+File.separator+"fontList.txt");
		
		// The board size is stored before the empty-font check below, so dimensions update even
		// when no fonts are listed.
		controlCenter.localBoardWidth = msg.width;
		controlCenter.localBoardHeight = msg.height;
		controlCenter.powerManagementPage.boardWidth = msg.width;
		controlCenter.powerManagementPage.boardHeight = msg.height;
		
		Log.info("CC3000", "libraryDescription: fonts == " + msg.fonts);
		// A null or empty font list means nothing is reloaded: the font manager and library
		// manager keep their current setup.
		if (msg.fonts == null || msg.fonts.size() == 0) {
		    return;
		}
		
		// Fonts on disk count as usable only if fontList.txt exists and every listed font resolves
		// in the current manager. Matching is by name only; MD5 is not compared on this path.
		boolean have_all_fonts = fontListFile.exists();
		if (displayFontManager != null) {
		    for (FontDescriptionBlock desc : msg.fonts) {
			DisplayFont font = displayFontManager.getFont(desc.fontName);
			if (font == null) {
			    have_all_fonts = false;
			    break;
			}
		    }
		} else {
		    have_all_fonts = false;
		}
		
		if (have_all_fonts) {
		    writeFontList(msg.fonts);
		    Log.info("CC3000", "We have all of the fonts for the account library, going with the font manager from disk.");
		    // The manager is rebuilt from the directory, so it sees any fonts written since it was
		    // last created.
		    displayFontManager = new LocalDisplayFontManager(fontDir.getPath());
		    controlCenter.powerManagementPage.messageManager.setDisplayParameters(msg.width, msg.height);
		    controlCenter.mapPage.messageManager.setDisplayParameters(msg.width, msg.height);
		    libraryManager.setLocalLibrarian(solarnetLibrarianProtocol);
		    libraryManager.setLocalDimensions(msg.width, msg.height);
		    libraryManager.setOperatingEnvironment(CommandCenter.this);
		    libraryManager.setFontManager(displayFontManager);
		    if(powerManagementPage != null) {
			libraryManager.setLocalMediaFetcher(powerManagementPage);
		    }
		} else {
		    Log.info("CC3000", "We're missing some fonts for the account library, getting them.");
		    
		    // Fetching runs off the calling thread because it blocks on server replies for up to a
		    // minute per font.
		    new Thread() {
			@Override
			public void run() {
			    ArrayList<WaitLock> locks = new ArrayList<WaitLock>();
			    
			    for(FontDescriptionBlock desc:msg.fonts) {
				DisplayFont font = displayFontManager != null ?
				    displayFontManager.getFont(desc.fontName) : null;

				// A font is kept only when its name and MD5 both match. Otherwise a bundled copy
				// with the matching MD5 is written, and only when none exists is the server asked.
				if(!(font != null && Arrays.equals(desc.md5, font.md5)) ) {
				    font = localFontManager.getFont(desc.fontName);
				    if(font != null && Arrays.equals(desc.md5, font.md5)) {
					writeLocalFont(font);   
				    } else {
					try {
					    // Each server request gets its own lock, released by the font callback. A
					    // null reply still releases it, so the wait below does not hang.
					    final WaitLock lock = new WaitLock();
					    locks.add(lock);
					    AugmentedRunnable<DisplayFont> r = new AugmentedRunnable<DisplayFont>() {

						@Override
						public void run(DisplayFont o) {
						    if(o != null) {
							Log.info("CC3000", "Received font %s", o.name);
							writeLocalFont(o);
						    } else {
							Log.warn("CC3000", "Received a null display font object");
						    }
						    lock.finish(true);
						}
					    };
					    // The callback is registered under the MD5 key before the request is sent,
					    // so a fast reply finds it in the queue.
					    fontQueue.add(Utilities.arrayToString(desc.md5), r);
					    MsgFont req = new MsgFont();
					    req.request = true;
					    req.md5 = desc.md5;
					    solarnetControlProtocol.sendMessage(req);
					} catch(Exception ex) {
					    Log.error("CC3000", ex);
					}
				    }
				}
			    }
			    
			    for(WaitLock lock:locks) {
				// Each lock waits up to 60 s in turn, so the total wait can reach 60 s times the
				// number of requested fonts. Loading goes ahead after a timeout even if some fonts
				// are still missing.
				lock.waitUntilFinished(60000L);
			    }
			    
			    // The bundled dynamic layout list is copied next to the fonts. A missing resource
			    // alerts the user but does not stop the loading below.
			    InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/dynamic_layout_fonts.txt");
			    if(in != null) {
				try {
				    FileUtils.writeFile(fontDir+File.separator+"dynamic_layout_fonts.txt", in);
				    in.close();
				} catch(Exception ex) {
				    Log.error("CC3000", ex);
				}
			    } else {
				Log.error("CC3000", "Unable to read distributed dynamic layout list.");
				alert(TR.get("Unable to store font information: unable to read dynamic layout list."));
			    }
			    
			    Log.info("CC3000", "Got all of the account library fonts from the server, loading up the font manager.");
			    // The font list is written only after fetching, so on the next run its presence
			    // signals that the downloads were attempted.
			    writeFontList(msg.fonts);
			    displayFontManager = new LocalDisplayFontManager("local_fonts");
			    controlCenter.powerManagementPage.messageManager.setDisplayParameters(msg.width, msg.height);
			    controlCenter.mapPage.messageManager.setDisplayParameters(msg.width, msg.height);
			    libraryManager.setLocalLibrarian(solarnetLibrarianProtocol);
			    libraryManager.setLocalDimensions(msg.width, msg.height);
			    libraryManager.setOperatingEnvironment(CommandCenter.this);
			    libraryManager.setFontManager(displayFontManager);
			}
		    }.start();
		}
	    }
	}
	
	@Override
	public void organizationSettings(MsgOrganizationSettings msg) {
	    organizationSettings = msg;
	}
	
	private void writeFontList(ArrayList<FontDescriptionBlock> fonts) {
	    try {
		File list_file = new File("local_fonts"+File.separator+"fontList.txt");
		StringBuilder sb = new StringBuilder();
		for(FontDescriptionBlock desc:fonts) {
		    sb.append(LocalDisplayFontManager.translateFontNameToFilename(desc.fontName));
		    sb.append("\n");
		}

		String contents = sb.toString();
		// Any old list is deleted first, so the file holds exactly the current set of font
		// filenames, one per line.
		if(list_file.exists()) {
		    list_file.delete();
		}
		FileUtils.writeFile(list_file, contents);
	    } catch (Exception ex) {
		Log.error("CC3000", ex);
	    }
	}

	private void writeLocalFont(DisplayFont o) {
	    File dir = new File("local_fonts");
	    if(!dir.exists()) {
		// Only the top-level local_fonts directory is created. A failure here shows up later as a
		// logged write error.
		dir.mkdir();
	    }
	    FileOutputStream out = null;
	    try {
		String filename = LocalDisplayFontManager.translateFontNameToFilename(o.name);
		out = new FileOutputStream("local_fonts" + File.separator + filename);
		o.write(out);
		out.flush();
	    } catch (Exception ex) {
		Log.error("CC3000", ex);
	    } finally {
		try {
		    if (out != null) {
			out.close();
		    }
		} catch (Exception ex) {
		    Log.error("CC3000", ex);
		}
	    }
	}

	MappedActionQueue<DisplayFont> fontQueue = new MappedActionQueue<DisplayFont>();
	@Override
	public void font(MsgFont msg) {
	    // Server replies are matched to waiting requests by MD5 string, so two requests for the
	    // same MD5 share one key.
	    fontQueue.runQueue(Utilities.arrayToString(msg.md5), msg.font);
	}

	@Override
	public void positionHistory(MsgPositionHistory msg) {
	    System.out.println("Got the position history "+msg);
	    unitPositionHistoryDialog.unitHistory(msg);
	}

	@Override
	public void findUnit(MsgFindUnit msg) {
	    if (findUnitDialog != null) {
		findUnitDialog.results(msg);
	    }
	}

	@Override
	public void scenarioList(MsgScenarioList msg) {
	    scenarioPage.scenarios(msg);
	}

	@Override
	public void itsDataSources(MsgItsDataSources msg) {
	    scenarioPage.sources(msg);
	    sensorsPage.sources(msg);
	    jobsitesPage.sources(msg);
	}

	@Override
	public void executionRecord(MsgExecutionRecord msg) {
	    if (scenarioPage != null) {
		scenarioPage.executionRecords(msg);
	    }
	}

	@Override
	public void jobsiteList(MsgJobsiteList msg) {
	    jobsitesPage.jobsites(msg);
	    scenarioPage.jobsites(msg);
	    // The jobsites page is handed the power-unit map after each list update.
	    jobsitesPage.sources(assets);
	}

	@Override
	public void sensorHistory(MsgSensorHistory msg) {
	    if (sensorsPage != null) {
		sensorsPage.sensorHistory(msg);
	    }
	}

	@Override
	public void connectednessHistory(MsgConnectednessHistory msg) {
	    Log.info("CC3000", "Got the connectedness history packet.");
	    processConnectednessHistory( msg );
	}

	@Override
	public void sensorRecords(MsgSensorRecords msg) {
	    if (sensorsPage != null) {
		sensorsPage.sensorRecords(msg);
	    }
	}
    }

    private final UnitPositionHistoryDialog unitPositionHistoryDialog = new UnitPositionHistoryDialog();

    public static final String getBackgroundImage() {
	// When no preference is saved, this falls back to the logo for the current branding.
	return preferences.get("Background Image", SolartechVsAgile.solartech ? "images/solartech_logo_full.jpg" : "images/agile_displays_logo_full.jpg");
    }
    
    
    protected FindUnitDialog findUnitDialog;
    
    private SmartZoneSensorsPage sensorsPage;

    public volatile SolarNetControlProtocol solarnetControlProtocol;

    public void processConnectednessHistory(MsgConnectednessHistory msg) {
	// Writes a fixed CSV to /tmp/report.csv, replacing any earlier report. Any exception or Error
	// is logged and shown as an alert rather than thrown.
	try {
	    try (PrintStream out = new PrintStream(new File("/tmp/report.csv"))) {
		out.printf("Date,Connected,Not Connected" );
		// Header columns must match the data loops below. Signal strength uses every second bucket
		// from 0 to 26, giving 14 columns each for the C and S groups.
		for( int i = 0; i < 28; i += 2 )
		{
		    out.printf( ",C RSSI %d", i );
		}
		for( int i = 0; i < 28; i += 2 )
		{
		    out.printf( ",S RSSI %d", i );
		}
		// Temperature columns run from -40 to 87, which is 128 columns. Each row adds one cell per
		// entry of connectedByTemperature, so that array is expected to hold 128 entries for the
		// row to line up with the header.
		for (int i = -40; i < 88; i ++) {
		    out.printf( ",%dC", i );
		}
		out.print( "\n" );
		
		// This reverses msg.summaryReports in place, so the message's own list is left in the
		// opposite order after this call.
		Collections.reverse( msg.summaryReports );
		for (MsgConnectednessHistory.OverallReport sum: msg.summaryReports) {
		    out.printf( "%tc,%d,%d", sum.time, sum.connected, sum.notConnected );
		    // This steps by 2 to match the header. Both the Connected and Unconnected arrays are
		    // indexed together, so the Unconnected array must be at least as long as the Connected
		    // one.
		    for( int i = 0; i < sum.connectionlessSignalStrengthsConnected.length; i += 2 )
		    {
			// An empty cell is written when no samples exist, which avoids dividing by zero.
			// Integer division truncates the percentage, for example 2 connected of 3 gives 66%.
			if( sum.connectionlessSignalStrengthsConnected[i] + sum.connectionlessSignalStrengthsUnconnected[i] > 0 )
			{
			out.printf( ",%d%%", 100*sum.connectionlessSignalStrengthsConnected[i]/(sum.connectionlessSignalStrengthsConnected[i]+sum.connectionlessSignalStrengthsUnconnected[i]) );
			}
			else
			{
			    out.printf( "," );
			}
		    }
		    for( int i = 0; i < sum.secureProtocolSignalStrengthsConnected.length; i += 2 )
		    {
			if( sum.secureProtocolSignalStrengthsConnected[i] + sum.secureProtocolSignalStrengthsUnconnected[i] > 0 )
			{
			    out.printf( ",%d%%",  100*sum.secureProtocolSignalStrengthsConnected[i]/(sum.secureProtocolSignalStrengthsConnected[i]+sum.secureProtocolSignalStrengthsUnconnected[i]) );
			}
			else
			{
			    out.printf( "," );
			}
		    }
		    for (int i = 0; i < sum.connectedByTemperature.length; i ++) {
			// Here too, a zero total gives an empty cell instead of a division by zero.
			if (sum.connectedByTemperature[i] + sum.notConnectedByTemperature[i] != 0) {
			    out.printf(",%d%%", 100*sum.connectedByTemperature[i]/(sum.connectedByTemperature[i] + sum.notConnectedByTemperature[i]) );
			} else {
			    out.printf(",");
			}
		    }
		    out.print( "\n" );
		}   
	    }
	} catch (Exception | Error ex) {
	    Log.error( "CC3000", ex );
	    alert( "Unable to write the connectedness report ("+ex+")" );
	}
    }

    /**
     * Adds the Mac OS command-key clipboard shortcuts to an input map.
     * 
     * @param im the input map to extend
     */
    private static void addMacOSKeyStrokes( InputMap im )
    {
	// The Meta modifier stands for the Command key, mapped onto the standard text actions.
	im.put( KeyStroke.getKeyStroke( KeyEvent.VK_C, InputEvent.META_DOWN_MASK ), "copy-to-clipboard" );
	im.put( KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.META_DOWN_MASK ), "paste-from-clipboard" );
	im.put( KeyStroke.getKeyStroke( KeyEvent.VK_X, InputEvent.META_DOWN_MASK ), "cut-to-clipboard" );
	im.put( KeyStroke.getKeyStroke( KeyEvent.VK_A, InputEvent.META_DOWN_MASK ), "select-all" );
    }

    /**
     * Converts the board size from modules to pixels using the per-module pixel grid. For example,
     * the default 48x27 V3/V4/V5 board becomes 288x243. It multiplies in place, so calling it
     * twice scales the size twice. An unknown type leaves the size unchanged.
     */
    public void adjustLocalDimensions()
    {
	if ("V3/V4/V5".equals(localModuleType)) {
	    localBoardWidth *= 6;
	    localBoardHeight *= 9;
	} else if ("V3HD/V4HD".equals(localModuleType)) {
	    localBoardWidth *= 8;
	    localBoardHeight *= 10;
	} else if ("V6 38mm (portrait)".equals(localModuleType)) {
	    localBoardWidth *= 12;
	    localBoardHeight *= 16;
	} else if ("V6 38mm (landscape)".equals(localModuleType)) {
	    localBoardWidth *= 16;
	    localBoardHeight *= 12;
	} else if ("V6 19mm (portrait)".equals(localModuleType)) {
	    localBoardWidth *= 24;
	    localBoardHeight *= 32;
	} else if ("V6 19mm (landscape)".equals(localModuleType)) {
	    localBoardWidth *= 32;
	    localBoardHeight *= 24;
	} else {
	    System.out.println( "Unable to recognize module type string \""+localModuleType+"\"" );
	}
    }


}
