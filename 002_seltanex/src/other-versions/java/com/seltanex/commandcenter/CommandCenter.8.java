package com.seltanex.commandcenter;

import com.seltanex.formats.Message;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgGetUserList;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.ThreadpoolThreadFactory;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
	public  static boolean SMARTZONE = false;

	final Vector<InputComponents> messageComponents;

	boolean specialEffects;

	static JFrame frame;
	private static CommandCenter controlCenter;


	private static final String applicationCodeLocation;

	private final DirectConnectionManager connectionManager;
	
	public static Preferences preferences;
	private static boolean rememberLoginCredentials = true;

	public static ExecutorService connectorThreadPool = Executors.newFixedThreadPool(
    		16 * Runtime.getRuntime().availableProcessors(),
    		new ThreadpoolThreadFactory("ConnectorPool"));

	public static ExecutorService ioThreadPool = Executors.newFixedThreadPool(
    		(1 + Runtime.getRuntime().availableProcessors()) / 2,
    		new ThreadpoolThreadFactory("IOPool"));

	
	protected static long checkingForUpdateStartTime = -1;
	private static final Object checkingForUpdateLock = new Object();

 	static final File f = new File("/home/builder/conditional_test_file.txt");
	private static final URL[][] TRAFIX_UPDATE_URLS;
	private static final URL[][] AGILITY_UPDATE_URLS;
	private static final URL[][] TRAFIX_INHOUSE_UPDATE_URLS;
	private static final URL[][] AGILITY_INHOUSE_UPDATE_URLS;
	private static final URL[] CC_3000_UPDATE_URLS;
	private static final URL[] AGILITY_3000_UPDATE_URLS;
	private static final URL[] COMMAND_CENTER_UPDATE_URLS;
	private static final URL[] COMMAND_CENTER_INHOUSE_UPDATE_URLS;
	private static final URL[] SMARTZONE_UPDATE_URLS;
	
	static
	{
		String code_dir = ".";
		
		try {
			File codeFile = new File(new URI(CommandCenter.class.getProtectionDomain().getCodeSource().getLocation().toString()));
			if ( codeFile.isDirectory() ) {
				code_dir = codeFile.getPath();
			} else {
				code_dir = codeFile.getParent();
			}
		} catch ( Exception ex ) {
			Log.error("CC3000", ex);
		}

		applicationCodeLocation = code_dir;

		preferences = getPreferences();

		// Any malformed URL leaves the affected lists empty.
		URL[][] trafixUrls = new URL[0][];
		URL[][] agilityUrls = new URL[0][];
		URL[][] trafixInhouseUrls = new URL[0][];
		URL[][] agilityInhouseUrls = new URL[0][];
		try {
			trafixUrls = 
				new URL[][] {
				{	
					new URL("http://update.signvendor.example/auto_update/trafix-map-1.2.txt"),
					new URL("http://www.signvendor.example/auto_update/trafix-map-1.2.txt"),
				},
				{	
					new URL("http://update.signvendor.example/auto_update/trafix-map-2.2.txt"),
					new URL("http://www.signvendor.example/auto_update/trafix-map-2.2.txt"),
				},
				{	
					new URL("http://update.signvendor.example/auto_update/trafix-map-3.2.txt"),
				},
			};

			agilityUrls = 
				new URL[][] {
				{	
					new URL("http://update.signvendor.example/auto_update/agility-map-1.2.txt"),
					new URL("http://www.signvendor.example/auto_update/agility-map-1.2.txt"),
				},
				{	
					new URL("http://update.signvendor.example/auto_update/agility-map-2.2.txt"),
					new URL("http://www.signvendor.example/auto_update/agility-map-2.2.txt"),
				},
				{	
					new URL("http://update.signvendor.example/auto_update/agility-map-3.2.txt"),
				},
			};
			
			trafixInhouseUrls = 
				new URL[][] {
				{	
				},
				{	
					new URL("http://update.signvendor.example/devel_auto_update/trafix2/trafix-map-2-dev.2.txt"),
				},
				{	
					new URL("http://update.signvendor.example/devel_auto_update/trafix3/trafix-map-3-dev.2.txt"),
				},
			};
			
			agilityInhouseUrls = 
				new URL[][] {
				{	
				},
				{	
					new URL("http://update.signvendor.example/devel_auto_update/trafix2/agility-map-2-dev.2.txt"),
				},
				{	
					new URL("http://update.signvendor.example/devel_auto_update/trafix2/agility-map-2-dev.2.txt"),
				},
				{	
					new URL("http://update.signvendor.example/devel_auto_update/trafix3/agility-map-3-dev.2.txt"),
				},
			};
		} catch ( Exception ex ) {
			Log.error("CC3000", ex);
		}

		TRAFIX_UPDATE_URLS = trafixUrls;
		AGILITY_UPDATE_URLS = agilityUrls;
		TRAFIX_INHOUSE_UPDATE_URLS = trafixInhouseUrls;
		AGILITY_INHOUSE_UPDATE_URLS = agilityInhouseUrls;

		URL[] cc3000Urls = new URL[0];
		URL[] agility3000Urls = new URL[0];
		URL[] commandCenterUrls = new URL[0];
		URL[] commandCenterInhouseUrls = new URL[0];
		URL[] smartzoneUrls = new URL[0];
		try {
			cc3000Urls = 
				new URL[] {	
					new URL("http://update.signvendor.example/auto_update/cc3000.txt"),
					new URL("http://www.signvendor.example/auto_update/cc3000.txt"),
				};

			agility3000Urls = 
				new URL[] {	
					new URL("http://update.signvendor.example/auto_update/agility3000.txt"),
					new URL("http://www.signvendor.example/auto_update/agility3000.txt"),
				};
			
			commandCenterUrls = 
				new URL[] {	
					new URL("http://update.signvendor.example/auto_update/command_center.txt"),
					new URL("http://update.signmirror.example/auto_update/command_center.txt"),
					new URL("http://www.signvendor.example/auto_update/command_center.txt"),
				};
			
			commandCenterInhouseUrls = 
				new URL[] {	
					new URL("http://update.signvendor.example/devel_auto_update/command_center.txt"),
					new URL("http://update.signmirror.example/devel_auto_update/command_center.txt"),
					new URL("http://www.signvendor.example/devel_auto_update/command_center.txt"),
				};
			
			smartzoneUrls = 
				new URL[] {	
					new URL("http://update.signvendor.example/auto_update/smartzone.txt"),
					new URL("http://www.signvendor.example/auto_update/smartzone.txt"),
				};
		} catch ( Exception ex ) {
			Log.error("CC3000", ex);
		}

		CC_3000_UPDATE_URLS = cc3000Urls;
		AGILITY_3000_UPDATE_URLS = agility3000Urls;
		COMMAND_CENTER_UPDATE_URLS = commandCenterUrls;
		COMMAND_CENTER_INHOUSE_UPDATE_URLS = commandCenterInhouseUrls;
		SMARTZONE_UPDATE_URLS = smartzoneUrls;
	}

	private static final class UpgradeInfo
	{
		public String version;
		public String url;
		public String jarURLs[];
		public String commandLineAugment;
	}
	
	private static long cc3000_update_info_fetch_date = 0;
	private static String latestCC3000Version = "";
	private static String latestCC3000UpdateURL = "";
	
	private static UpgradeInfo lastUpgradeInfo = null;
	private static boolean tryUpgradeOverTCP = false;
	private static volatile boolean initialCheckForUpdateInProgress = true;
	
	static private void upgradeCommandCenter( UpgradeInfo uinfo ) throws IOException
	{
		Log.info("CC3000", "Attempting to upgrade from %s to %s", "1.1.7-inhouse3", uinfo.version);
		ArrayList<String[]> for_download = new ArrayList<String[]>();
		
		String newVersion = uinfo.version;
		String new_cc_jar = "CommandCenter-" + newVersion + ".jar";
		String new_cc_file = applicationCodeLocation + File.separator + new_cc_jar;

		for_download.add(new String[] {uinfo.url, new_cc_file});
		
		for ( String url : uinfo.jarURLs )
		{
			String filename = Utilities.extractFilenameFromURL(url);
			String dest_name = applicationCodeLocation + File.separator + filename;
			
			if ( !(new File(dest_name)).exists() )
			{
				for_download.add(new String[] {url, dest_name});
			}
		}
		
		boolean errors = false;
		
		for (String[] info : for_download) {
			try {
				URL url = new URL(info[0]);
				URLConnection connection = url.openConnection();
				connection.connect();

				int length = connection.getContentLength();
				
				OutputStream out = new FileOutputStream(info[1]);
				
				ProgressMonitorInputStream in = new ProgressMonitorInputStream(frame, "Downloading update " + com.seltanex.util.Utilities.extractFilenameFromURL(info[0]), (InputStream) connection.getContent());

				ProgressMonitor monitor = in.getProgressMonitor();
				monitor.setMinimum(1);
				monitor.setMaximum(length);
				monitor.setMillisToDecideToPopup(150); //The popup dialog won't show unless the duration passes this amount

				byte[] buffer = new byte[0x10000];

				int bytes_read;
				for ( int count = 0; count < length; count += bytes_read )
				{
					bytes_read = in.read(buffer);
					if ( bytes_read < 0 ) {
						throw new IOException(TR.get("the connection closed before the download was complete."));
					}

					out.write(buffer, 0, bytes_read);
				}

				in.close();
				out.flush();
				out.close();
				
			} catch (Exception ex) {
				Log.error("CC3000", ex);
				errors = true;
			}
		}
		
		if ( !errors ) {
			String cl = uinfo.commandLineAugment + " -jar " + new_cc_jar;
			try {
				FileUtils.writeFile(new File("command_line.txt"), cl);
				Log.info("CC3000", "Wrote the command line \"%s\".", cl);
			} catch ( Exception e ) {
				Log.error("Full upgrade downloaded, the new command_line.txt could not be written.", e);
			}
			if (SMARTZONE) {
				info(TR.get("Downloaded new version of SmartZone. Restarting to use new version."));
			}
			else {
				info(TR.get("Downloaded new version of Command Center. Restarting to use new version."));
			}
			Log.info("CC3000", "Upgrade finished. Restarting to launch new version.");
			System.exit(1);
		} else {
			Log.error("CC3000", "Unable to download the upgrade over HTTP.");
			
			tryUpgradeOverTCP = true;
		}
	}
	
	private String[] readLines( String filename ) throws IOException
	{
		ArrayList<String> lines = new ArrayList<String>();
		
		try ( BufferedReader reader = new BufferedReader(new FileReader(filename)); ) {
			String s;
			while ( (s = reader.readLine()) != null ) {
				lines.add(s);
			}
			
			return lines.toArray(new String[lines.size()]);
		}
	}


	HashMap<String, String> defaultConfigForMessageRendering;
	public SequenceBuffer createSequenceBuffer() {
		SequenceBuffer seq = new SequenceBuffer();
		for (InputComponents cmp : messageComponents) {
			int displayTime = 2000;
			try {
				displayTime = (int) Math.round(1000.0d
						* Double.parseDouble(cmp.messageGroup.secondsInput.getText()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			String text = cmp.messageGroup.textInput.getText();
			seq.addStage(new Message(new StaticString(text), text, displayTime),
					displayTime, ((ComboBoxDataString) cmp.specialEffectsInput
							.getSelectedItem()).choice);
		}
		return seq;
	}

	@Deprecated
	public void enableSpecialEffects() {
		specialEffects = true;
	}
	
	@Deprecated
	public void disableSpecialEffects() {
		specialEffects = false;
	}
	
	@Override
	public String getConfiguration(String id) {
		if (defaultConfigForMessageRendering == null) {
			defaultConfigForMessageRendering = new HashMap<String, String>();
			InformationDaemon.insertDefaultConfigurationValues(defaultConfigForMessageRendering);
		}
		String val = defaultConfigForMessageRendering.get(id);
		return (val != null) ? val : "";
	}
	
	public static void alert(String text) {
		if (controlCenter != null) {
			JOptionPane.showMessageDialog(controlCenter.mainFrame, text,
					TR.get("Error"), JOptionPane.ERROR_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(null, text, TR.get("Error"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	public static void info(String text) {
		SwingUtilities.invokeLater(new AlertPopup(TR.get("Alert"), text, JOptionPane.INFORMATION_MESSAGE));
	}
	
	public static void info( CarrierControlProtocol protocol,  String url ) throws MalformedURLException {
		UpgradeManager.SynchronizedRemoteFileRequest fileRequest = new UpgradeManager.SynchronizedRemoteFileRequest(protocol, url);
		byte[] infoBytes = fileRequest.getResponse();

		if ( Objects.nonNull(infoBytes) && infoBytes.length > 0 ) {
			String infoMessage = new String(infoBytes, StandardCharsets.UTF_8).trim();
			if ( !infoMessage.isEmpty() ) {
				info(infoMessage);
			}
		}
	}

	static class AlertPopup implements Runnable
	{
		private static volatile boolean alertInProgress = false;
		private static final Object ALERT_LOCK = new Object();
		
		final String titleText;
		final String text;
		final int type;

		
		public AlertPopup(String text) {
			titleText = TR.get("Error");
			this.text = wrapTextIfAppropriate(text);
			this.type = JOptionPane.ERROR_MESSAGE;
		}

		public AlertPopup(String titleText, String text, int type) {
			this.titleText = titleText;
			this.text = wrapTextIfAppropriate(text);
			this.type = type;
		}
		
		private final static String wrapTextIfAppropriate( String t ) {
			if ( t.startsWith("<html>") || t.startsWith("<HTML>") || t.startsWith("<Html>") ) {
				return t;
			} else if ( (t.indexOf("<i>") != -1) || (t.indexOf("<I>") != -1) || (t.indexOf("<b>") != -1) || (t.indexOf("<B>") != -1) || (t.indexOf("<a href=") != -1) || (t.indexOf("<A HREF=") != -1) ) {
				return "<html>" + t + "</html>";
			} else {
				return t;
			}
		}
		
		@Override
		public void run() {
			boolean ours = false;
			
			synchronized (ALERT_LOCK) {
				if ( !alertInProgress ) {
					ours = true;
					alertInProgress = true;
				}
			}
			
			if ( ours ) {
				if ((text.length() > 60 || text.indexOf('\n') != -1) || text.startsWith("<html>")  )
				{
					final JTextPane t = new JTextPane();
					if ( text.startsWith("<html>") ) {
						t.setContentType("text/html");
					} else {
						t.setContentType("text/plain");
					}
					t.setText(text);
					t.setEditable(false);

					Document doc = t.getDocument();
					if ( doc instanceof HTMLDocument ) {
						((HTMLDocument)doc).getStyleSheet().addRule("body { font-size: 16pt; line-height: 150%; }");
					}

					t.addHyperlinkListener(
							e -> {
								if ( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED ) {
									try {
										Desktop.getDesktop().browse(e.getURL().toURI());
									} catch (IOException | URISyntaxException ex) {
										Log.error("CC3000", ex);
									}
								}
							});

					JScrollPane s = new JScrollPane(t);
					s.setPreferredSize(new Dimension(800, 200));
					
					JOptionPane.showMessageDialog(null, s, titleText, type);
				} else {
					JOptionPane.showMessageDialog(null, text, titleText, type);
				}
			}
			
			synchronized (ALERT_LOCK) {
				alertInProgress = false;
			}
		}
	}

	@Override
	public boolean useLocalServer()
	{
		return false;
	}
	
	@Override
	public LocalSourceProvider getLocalSourceProvider()
	{
		return null;
	}
	
	@Override
	public String getRemoteHostName()
	{
		return "localhost";
	}
	
	@Override
	public DirectConnectionManager getConnectionManager()
	{
		return this.connectionManager;
	}
	
	@Override
	public boolean canDoLineEffects()
	{
		return true;
	}

	@Override
	public String getMessageBoardType() {
		return "fullmatrix";
	}

	@Override
	public Rectangle[][] getCharacterCells() {
		Rectangle[][] result = null;
		return result;
	}

	
	@Override
	public boolean useSharedConnection()
	{
		return true;
	}
	
	
	@Override
	public void addListener(EventsPacketHandler h)
	{
	}
	
	@Override
	public void removeListener(EventsPacketHandler h)
	{
	}

	@Override
	public void subscribeToDataSource(java.lang.String[] sourceID, java.lang.String[] argument) {
	}

	@Override
	public void unsubscribeToDataSource(String sourceID, String argument) {
	}

	private final UnitPositionHistoryDialog unitPositionHistoryDialog = new UnitPositionHistoryDialog();
	private String currentServer;
	
	public static ExecutionThreadPool executionUnit = new ExecutionThreadPool();

	public volatile SolarNetControlProtocol solarnetControlProtocol;
	private JTabbedPane smartzoneTabs;

	public static String currentSolarNetOrganizationID;
	public static String currentSolarNetOrganizationName;
	
	public void requestSolarnetAccounts() {
		try {
			MsgGetUserList msg = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(msg);
		} catch (Exception ex) {
			Log.error("CC3000", ex);
		}
	}
	
	public void requestSmartzoneData() {
		try {
			MsgItsDataSources msg;

			msg = new MsgItsDataSources();
			msg.query = true;
			solarnetControlProtocol.sendMessage(msg);

			MsgScenarioList msg2 = new MsgScenarioList();
			msg2.query = true;
			solarnetControlProtocol.sendMessage(msg2);
			
			MsgJobsiteList msg3 = new MsgJobsiteList();
			msg3.query = true;
			solarnetControlProtocol.sendMessage(msg3);
		} catch (Exception | Error ex) {
			Log.error("CC3000", ex);
		}
	}
}
