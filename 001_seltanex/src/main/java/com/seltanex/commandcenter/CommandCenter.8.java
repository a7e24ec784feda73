package com.seltanex.commandcenter;

import com.seltanex.formats.Message;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.FileUtils;
import com.seltanex.util.ThreadpoolThreadFactory;
import com.seltanex.util.UnZip;
import com.seltanex.util.Utilities;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.event.ChangeListener;

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener {

    public static String APP_NAME;
    public static boolean SMARTZONE = false;

    final Vector<InputComponents> messageComponents;
    boolean specialEffects;

    static JFrame frame;

    static CommandCenter controlCenter;

    private static final String applicationCodeLocation;
    static {
        String code_dir = ".";
        try {
            File codeFile = new File(new URI(CommandCenter.class.getProtectionDomain().getCodeSource().getLocation().toString()));
            if (codeFile.isDirectory())
                code_dir = codeFile.getPath();
            else
                code_dir = codeFile.getParent();
        } catch (Exception ex) {
            Log.error("CC3000", ex);
        }
        applicationCodeLocation = code_dir;
    }

    private final DirectConnectionManager connectionManager;

    public static Preferences preferences = getPreferences();
    private static boolean rememberLoginCredentials = true;

    public static ExecutorService connectorThreadPool = Executors.newFixedThreadPool(16 * Runtime.getRuntime().availableProcessors(), new ThreadpoolThreadFactory("ConnectorPool"));
    public static ExecutorService ioThreadPool = Executors.newFixedThreadPool((Runtime.getRuntime().availableProcessors() + 1) / 2, new ThreadpoolThreadFactory("IOPool"));

    ///
    /// Used to delay the login while an update is being checked for
    /// and downloaded.
    ///
    protected static long checkingForUpdateStartTime = -1;
    private static final Object checkingForUpdateLock = new Object();

    ////
    //// The most recent message execution record sent to SmartZone.
    ////
    public static volatile MsgExecutionRecord mostRecentSmartZoneExecutionRecord = null;

    ///
    /// holds the info needed for an upgrade
    private static final class UpgradeInfo {
        public String version;
        public String url;
        public int javaSpecificationVersion;
        public String jreUrl;
        public String[] jarURLs;
        public String commandLineAugment;
    }

    public static final boolean trafficServiceUserInterfaceEnabled = checkIfTrafficServiceUserInterfaceEnabled();

    static final File f = new File("/home/devuser/conditional_test_file.txt");

    private static final URL TRAFIX_UPDATE_URLS[][];
    private static final URL AGILITY_UPDATE_URLS[][];
    private static final URL TRAFIX_INHOUSE_UPDATE_URLS[][];
    private static final URL AGILITY_INHOUSE_UPDATE_URLS[][];
    static {

	    URL[][] trafixUrls = new URL[][] {};
	    URL[][] agilityUrls = new URL[][] {};
	    URL[][] trafixInhouseUrls = new URL[][] {};
	    URL[][] agilityInhouseUrls = new URL[][] {};

	    try {
		trafixUrls = new URL[][] { {
			     new URL("http://update.signupdates.example/auto_update/trafix-map-1.2.txt"),
			     new URL("http://www.signupdates.example/auto_update/trafix-map-1.2.txt")
                    },
            {
			     new URL("http://update.signupdates.example/auto_update/trafix-map-2.2.txt"),
			     new URL("http://www.signupdates.example/auto_update/trafix-map-2.2.txt")
			},
		    {
			     new URL("http://update.signupdates.example/auto_update/trafix-map-3.2.txt")
			}
		};
		agilityUrls = new URL[][] {
		    {
			     new URL("http://update.signupdates.example/auto_update/agility-map-1.2.txt"),
			     new URL("http://www.signupdates.example/auto_update/agility-map-1.2.txt")
			},
		    {
			     new URL("http://update.signupdates.example/auto_update/agility-map-2.2.txt"),
			     new URL("http://www.signupdates.example/auto_update/agility-map-2.2.txt")
			},
		    {
			     new URL("http://update.signupdates.example/auto_update/agility-map-3.2.txt")
			}
		};
		trafixInhouseUrls = new URL[][] {
		    // no first generation Trafix in-house updates
		{
		},
		{
			     new URL("http://update.signupdates.example/devel_auto_update/trafix2/trafix-map-2-dev.2.txt")
			},
		{
			     new URL("http://update.signupdates.example/devel_auto_update/trafix3/trafix-map-3-dev.2.txt")
			}
		};
		agilityInhouseUrls = new URL[][] {
		    // no first generation Agility in-house updates
		{
		},
		{
			     new URL("http://update.signupdates.example/devel_auto_update/trafix2/agility-map-2-dev.2.txt")
			},
		{
			     new URL("http://update.signupdates.example/devel_auto_update/trafix2/agility-map-2-dev.2.txt")
			},
		{
			     new URL("http://update.signupdates.example/devel_auto_update/trafix3/agility-map-3-dev.2.txt")
			}
		};
	} catch (Exception ex) {
	    Log.error("CC3000", ex);
	}

	TRAFIX_UPDATE_URLS = trafixUrls;
	AGILITY_UPDATE_URLS = agilityUrls;
	TRAFIX_INHOUSE_UPDATE_URLS = trafixInhouseUrls;
	AGILITY_INHOUSE_UPDATE_URLS = agilityInhouseUrls;
    }

    private static final URL CC_3000_UPDATE_URLS[];
    private static final URL AGILITY_3000_UPDATE_URLS[];
    private static final URL COMMAND_CENTER_UPDATE_URLS[];
    private static final URL COMMAND_CENTER_INHOUSE_UPDATE_URLS[];
    private static final URL COMMAND_CENTER_PRERELEASE_UPDATE_URLS[];
    private static final URL SMARTZONE_UPDATE_URLS[];
    private static final URL SMARTZONE_INHOUSE_UPDATE_URLS[];
    private static final URL JRE_UPDATE_URLS[];
    private static final URL JRE_INHOUSE_UPDATE_URLS[];
    private static final URL JRE_PRERELEASE_UPDATE_URLS[];
    static {
	    URL[] cc3000Urls = new URL[] {};
	    URL[] agility3000Urls = new URL[] {};
	    URL[] commandCenterUrls = new URL[] {};
	    URL[] commandCenterInhouseUrls = new URL[] {};
	    URL[] smartzoneUrls = new URL[] {};
	    URL[] smartzoneInhouseUrls = new URL[] {};
	    URL[] commandCenterPrereleaseUrls = new URL[] {};
	    URL[] jreUrls = new URL[] {};
	    URL[] jreInhouseUrls = new URL[] {};
	    URL[] jrePrereleaseUrls = new URL[] {};

	    try {
		cc3000Urls = new URL[] {
			    new URL("https://update.signupdates.example/auto_update/cc3000.txt"),
			    new URL("https://www.signupdates.example/auto_update/cc3000.txt")
			};
		agility3000Urls = new URL[] {
			    new URL("https://update.signupdates.example/auto_update/agility3000.txt"),
			    new URL("https://www.signupdates.example/auto_update/agility3000.txt")
			};
		commandCenterUrls = new URL[] { 
			    new URL("https://update.signupdates.example/auto_update/command_center.txt"),
			    new URL("https://update.mirrorhosts.example/auto_update/command_center.txt"),
			    new URL("https://www.signupdates.example/auto_update/command_center.txt")
			};
		commandCenterInhouseUrls = new URL[] { 
			    new URL("https://update.signupdates.example/devel_auto_update/command_center.txt"),
			    new URL("https://update.mirrorhosts.example/devel_auto_update/command_center.txt"),
			    new URL("https://www.signupdates.example/devel_auto_update/command_center.txt")
			};
		smartzoneUrls = new URL[] { 
			    new URL("https://update.signupdates.example/auto_update/smartzone.txt"),
			    new URL("https://www.signupdates.example/auto_update/smartzone.txt")
			};
		smartzoneInhouseUrls = new URL[] { 
			    new URL("https://update.signupdates.example/devel_auto_update/smartzone.txt"), 
			    new URL("https://update.mirrorhosts.example/devel_auto_update/smartzone.txt"),
			    new URL("https://www.signupdates.example/devel_auto_update/smartzone.txt")
			};
		commandCenterPrereleaseUrls = new URL[] {
			    new URL("https://update.signupdates.example/devel_auto_update/command_center-pre.txt"),
			    new URL("https://update.mirrorhosts.example/devel_auto_update/command_center-pre.txt")
			};
		jreUrls = new URL[] {
			    new URL("https://update.signupdates.example/auto_update/jre.txt"),
			    new URL("https://www.signupdates.example/auto_update/jre.txt")
			};
		jreInhouseUrls = new URL[] {
			    new URL("https://update.signupdates.example/devel_auto_update/jre.txt"), 
			    new URL("https://update.mirrorhosts.example/devel_auto_update/jre.txt"), 
			    new URL("https://www.signupdates.example/devel_auto_update/jre.txt")
			};
		jrePrereleaseUrls = new URL[] {
			    new URL("https://update.signupdates.example/devel_auto_update/jre-pre.txt"), 
			    new URL("https://update.mirrorhosts.example/devel_auto_update/jre-pre.txt"),
			    new URL("https://www.signupdates.example/devel_auto_update/jre-pre.txt")
			};
	} catch (Exception ex) {
	    Log.error("CC3000", ex);
	}

	CC_3000_UPDATE_URLS = cc3000Urls;
	AGILITY_3000_UPDATE_URLS = agility3000Urls;
	COMMAND_CENTER_UPDATE_URLS = commandCenterUrls;
	COMMAND_CENTER_INHOUSE_UPDATE_URLS = commandCenterInhouseUrls;
	COMMAND_CENTER_PRERELEASE_UPDATE_URLS = commandCenterPrereleaseUrls;
	SMARTZONE_UPDATE_URLS = smartzoneUrls;
	SMARTZONE_INHOUSE_UPDATE_URLS = smartzoneInhouseUrls;
	JRE_UPDATE_URLS = jreUrls;
	JRE_INHOUSE_UPDATE_URLS = jreInhouseUrls;
	JRE_PRERELEASE_UPDATE_URLS = jrePrereleaseUrls;
    }

    private static long cc3000_update_info_fetch_date = 0;
    private static String latestCC3000Version = "";
    private static String latestCC3000UpdateURL = "";
    private static UpgradeInfo lastUpgradeInfo = null;
    private static boolean tryUpgradeOverTCP = false;
    private static volatile boolean initialCheckForUpdateInProgress = true;

    private static void checkForApplicationUpdates(boolean notifyIfNone) {
	try {

	    UpgradeInfo uinfo = fetchCommandCenterUpgradeMap();
	    if(uinfo==null) {
		if(notifyIfNone)
		    alert(TR.get("Unable to retrieve upgrade information."));
		return;
	    }

	    String newVersion = uinfo.version;
	    if(newVersion == null || "".equals(newVersion)) {
		if(notifyIfNone)
		    alert(TR.get("Fetched upgrade information, but it appears to be corrupt. Please try again later."));
		return;
	    }

	    if (Utilities.compareVersions("1.2.0-inhouse1", newVersion)) {
		if (notifyIfNone)
		    info((APP_NAME + " " + TR.get("is up to date.")));
		return;
	    }

	    if (uinfo.javaSpecificationVersion > 0 && uinfo.javaSpecificationVersion > getCurrentJavaSpecificationVersion()
		    && (uinfo.jreUrl == null || uinfo.jreUrl.length() <= 0)) {
		if (notifyIfNone)
		    info(APP_NAME + TR.get(" upgrade to version ") + newVersion + TR.get(" requires") + " Java " + uinfo.javaSpecificationVersion);
		return;
	    }

	    // On an automatic check, skip versions the user asked never to be
	    // asked about again.
	    if (!notifyIfNone && preferences.getBoolean("neverask.cc3000::::" + newVersion, false)) {
		return;
	    }

	    // made it to the point where we're going to upgrade
	    delayLoginForUpdate();
	    upgradeCommandCenter(uinfo);
	} catch (InterruptedIOException e) {
	} catch (Exception ex) {
	    Log.error("CC3000", ex);
	    tryUpgradeOverTCP = true;
	} finally {
	    initialCheckForUpdateInProgress = false;
	    if(controlCenter != null) {
		endLoginDelayForUpdate();
	    }
	}
    }

    private static void delayLoginForUpdate() {
	synchronized(checkingForUpdateLock) {
	    checkingForUpdateStartTime = 3600000;  // an hour
	}
    }
    private static void endLoginDelayForUpdate() {
	synchronized(checkingForUpdateLock) {
	    checkingForUpdateStartTime = -1;
	    checkingForUpdateLock.notifyAll();
	}
    }


    private static void upgradeCommandCenter(UpgradeInfo uinfo) throws IOException {
	Log.info("CC3000", "Attempting to upgrade from %s to %s", "1.2.0-inhouse1", uinfo.version);

	// Build the list of files to download; extra jars that already
	// exist are left out.
	boolean updateJre = false;
	if (uinfo.javaSpecificationVersion > 0 && uinfo.javaSpecificationVersion > getCurrentJavaSpecificationVersion()
		&& uinfo.jreUrl != null && uinfo.jreUrl.length() > 0) {
	    updateJre = true;
	}

	ArrayList<String[]> for_download = new ArrayList<String[]>();
	String newVersion = uinfo.version;
	String new_cc_jar = "CommandCenter-" + newVersion + ".jar";
	String new_cc_file = applicationCodeLocation + File.separator + new_cc_jar;
	for_download.add(new String[] { uinfo.url, new_cc_file });
	String new_jre_zip =null;
	if (updateJre) {
	    new_jre_zip = applicationCodeLocation + File.separator + "jre_update.zip";
	    for_download.add(new String[] { uinfo.jreUrl, new_jre_zip });
	}
	for (String url : uinfo.jarURLs) {
	    String filename = Utilities.extractFilenameFromURL(url);
	    String dest_name = applicationCodeLocation + File.separator + filename;
	    if (!new File(dest_name).exists()) {
		for_download.add(new String[] { url, dest_name });
	    }
	}

	boolean errors = false;
	for (String[] info : for_download) {

	    try {
		Log.info("CC3000", "Downloading %s to %s", info[0], info[1]);

		URL url = new URL(info[0]);
		URLConnection connection = url.openConnection();
		connection.connect();
		int contentLength = connection.getContentLength();

		OutputStream out = new FileOutputStream(info[1]);

		ProgressMonitorInputStream in = new ProgressMonitorInputStream(frame, "Downloading update " + Utilities.extractFilenameFromURL(info[0]), (InputStream) connection.getContent());
		ProgressMonitor monitor = in.getProgressMonitor();
		monitor.setMinimum(1);
		monitor.setMaximum(contentLength);
		monitor.setMillisToDecideToPopup(150); // make the popup appear
						       // sooner rather than
						       // later...

		byte buffer[] = new byte[65536];

		int count = 0;
		while (count < contentLength) {
		    int bytes_read = in.read(buffer);
		    if (bytes_read < 0)
			throw new IOException(TR.get("the connection closed before the download was complete."));

		    out.write(buffer, 0, bytes_read);

		    count += bytes_read;
		}

		in.close();
		out.flush();
		out.close();
	    } catch (Exception ex) {
		Log.error("CC3000", ex);
		errors = true;
	    }
	}

	// If the set of files we wanted were downloaded properly, we can
	// unpack the new JRE into its new home and write the new command line
	// file.
	if (!errors && updateJre) {
	    String timePostFix = String.format("%ts", System.currentTimeMillis());
	    String new_jre_path = applicationCodeLocation + File.separator + "jre_" + timePostFix;
	    try {
		Log.info("CC3000", "Unzipping %s to %s", new_jre_zip, new_jre_path);
		UnZip.unzip(new_jre_zip, new_jre_path);
	    } catch (IOException ex) {
		Log.error("CC3000", ex);
		errors = true;
	    }

	    if (!errors)
		FileUtils.writeFile(new File("javaw_location.txt"), new_jre_path + File.separator + "bin" + File.separator + "javaw.exe");
	}

	if (!errors) {
	    String cl = uinfo.commandLineAugment + " -jar " + new_cc_jar;
	    try {
		FileUtils.writeFile(new File("command_line.txt"), cl);
		Log.info("CC3000", "Wrote the command line \"%s\".", cl);
	    } catch (Exception e) {
		Log.error("Full upgrade downloaded, the new command_line.txt could not be written.", e);
	    }

	    if (SMARTZONE) 
		info(TR.get("Downloaded new version of SmartZone. Restarting to use new version."));
	    else
		info(TR.get("Downloaded new version of Command Center. Restarting to use new version."));
	    Log.info("CC3000", "Upgrade finished. Restarting to launch new version.");
	    System.exit(1);
	} else {
	    Log.error("CC3000", "Unable to download the upgrade over HTTP.");
	    tryUpgradeOverTCP = true;
	}
    }

    private String[] readLines(String filename) throws IOException {
	ArrayList<String> lineList = new ArrayList<String>();
	try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
	    String line;
	    while ((line = reader.readLine()) != null) {
		lineList.add(line);
	    }
	}
	String lines[] = lineList.toArray(new String[lineList.size()]);
	return lines;
    }

    public SequenceBuffer createSequenceBuffer() {
        SequenceBuffer seq = new SequenceBuffer();
        for (InputComponents cmp : messageComponents) {
            int displayTime = 2000;
            try { displayTime = (int) Math.round(1000 * Double.parseDouble(cmp.messageGroup.secondsInput.getText())); } catch (Exception e) {e.printStackTrace();}
            String text = cmp.messageGroup.textInput.getText();
            seq.addStage(new Message(new StaticString(text), text, displayTime), displayTime, ((ComboBoxDataString) cmp.specialEffectsInput.getSelectedItem()).choice);
        }
        return seq;
    }
    
    @Deprecated
    public void enableSpecialEffects() { specialEffects = true; }
    @Deprecated
    public void disableSpecialEffects() { specialEffects = false; }

    @Override
    public boolean useLocalServer() { return false; }

    @Override
    public LocalSourceProvider getLocalSourceProvider() { return null; }

    @Override
    public String getRemoteHostName() { return "localhost"; }

    @Override
    public DirectConnectionManager getConnectionManager() { return connectionManager; }

    @Override
    public boolean canDoLineEffects() { return true; }

    @Override
    public String getMessageBoardType() { return "fullmatrix"; }

    @Override
    public Rectangle[][] getCharacterCells() { return null; }

    @Override
    public boolean useSharedConnection() { return true; }
    
    @Override
    public void addListener(EventsPacketHandler h){}

    @Override
    public void removeListener(EventsPacketHandler h) {}

    @Override
    public void subscribeToDataSource(String[] sourceID, String[] argument) {}

    @Override
    public void unsubscribeToDataSource(String sourceID, String argument) {}

    private final UnitPositionHistoryDialog unitPositionHistoryDialog = new UnitPositionHistoryDialog();

    private String currentServer;

    public static ExecutionThreadPool executionUnit = new ExecutionThreadPool();

    public static String currentSolarNetOrganizationID ;
    public static String currentSolarNetOrganizationName;

    private static final ArrayList<Consumer<LibrarianProtocol>> orgLibrarianAdapters
      = new ArrayList<Consumer<LibrarianProtocol>>();

    private JTabbedPane smartzoneTabs;
}
