package com.seltanex.controlcenter;
import com.seltanex.formats.STUPackage;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ProgressListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Random;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/** Functionality related to the management of a single CMS unit. It is
 * mostly a collection of GUI callback code, though it does include
 * direct handling of some commands.
 */
@SuppressWarnings("serial")
public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager
{

	private SecureProtocol secureProtocol;
	private InfoProtocol infoDaemon;
	private HistoricalPowerGraphDialog historicalPowerGraphDialog;
	
	public MappedActionQueue<String> configurationVariableQueue = new MappedActionQueue<>();
	public MappedActionQueue<String> perpetualConfigurationVariableQueue = new MappedActionQueue<>(false);
	public MappedActionQueue<InfoFileManagementPacket> downloadedFiles = new MappedActionQueue<>();
	public MappedActionQueue<String> commandResultsQueue = new MappedActionQueue<>();
	public MappedActionQueue<Long> expectingFileSize = new MappedActionQueue<>();
	
	public String softwareVersion = "";
	public HashMap<String,String> configurationVariables = new HashMap<>();
	
	private String unitSerialNumber = "";
	private String unitSecret = "";

	private boolean resetInProgress = false;
	
	/* Upgrade Process */
	private void fetchUpdate(String update_url)
	{
		try
		{
			int pid = initializeProgressDisplay(TR.get("Downloading update..."), 1000);
			
			URL url = new URL(update_url);
			
			File temp_file = File.createTempFile("update", ".stu");
			temp_file.deleteOnExit();
			
			URLConnection connection = url.openConnection();
			connection.connect();
			
			int length = connection.getContentLength();
			
			OutputStream out = new FileOutputStream(temp_file);
			InputStream in = (InputStream)(connection.getContent());
			
			try
			{
				byte[] buffer = new byte[16384];

				int count = 0;

				// The loop stops once the advertised content length has been read, not at end of
				// stream; an early end of stream is raised as an error so a truncated file is
				// never passed on.
				while (count < length)
				{
					int bytes_read = in.read(buffer);
					if (bytes_read < 0)
						throw new IOException(TR.get("the connection closed before the download was complete."));

					out.write(buffer, 0, bytes_read);
					count += bytes_read;
				
					// Progress is scaled to 0..1000 to match the display range; the long
					// arithmetic keeps count * 1000 from overflowing int. For example, 5,000,000
					// of 10,000,000 bytes gives 500. A content length of -1 (unknown) skips the
					// loop entirely and leaves an empty file.
					int progress = (int)((1000l * (long)count) / (long)length);
					if (progress > 0)
						displayProgress(progress);
				}
			
				out.flush();
			}
			finally
			{
				in.close();
				out.close();
			}

			try
			{
				// The short pause lets the completed bar stay visible before it is cleared.
				Thread.sleep(500);
			}
			catch (Exception e)
			{
			}
			
			clearProgress(pid);

			testConnectionSpeed(temp_file);
		}
		catch (Exception ex)
		{
			alert(TR.get("Unable to download update:") + " " + ex);
		}
	}
	
	/**
	 * Checks battery reserve, then gathers serial, secret and free disk space from the unit. The
	 * package is verified only when the free disk space value arrives, and a verified package goes
	 * on to testConnectionSpeed.
	 */
	public void upgrade(File upgradeFile)
	{
		STUPackage pkg = new STUPackage(upgradeFile);
		
		try {
			String projected_runtime = configurationVariables.get("Projected Runtime");
			if ( "Insufficient Information".equals(projected_runtime) ) 
			{
				// We don't have a projected run-time, warn the user.
				alert(TR.get("There is insufficient information on the unit to determine whether there is sufficient battery life to guarantee upgrade success. Please proceed with caution."));
			}
			else
			{
				// All non-digits are stripped, so "2 days" becomes "2". Text without digits leaves
				// an empty string, which makes parseInt throw NumberFormatException; that skips
				// the battery check, so the empty-string test in the next condition never decides
				// anything. A null runtime throws NullPointerException, which is only logged
				// through warn, and the upgrade still continues.
				String parseable_text = projected_runtime.replaceAll("[^\\d]+", "");
				int runtime = Integer.parseInt(parseable_text);
				// Below 3 the user must confirm explicitly; any answer but Yes aborts the upgrade
				// before anything is requested from the unit.
				if (!"".equals(parseable_text) && runtime < 3)
				{
					if (JOptionPane.showConfirmDialog(null, 
							TR.get("There is insufficient battery reserve to guarantee that the update can be safely applied. Unit should be serviced and batteries should be recharged as soon as possible. Are you sure you want to proceed?"), 
							TR.get("Insufficient Battery Reserve for Upgrade"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
						return;
				}
			}
		} catch (NumberFormatException e1) {
			/* no numeric runtime: proceed without the battery check */
		} catch (Exception ex) {
			warn(ex);
		}
		
		// The handler is registered before the request is sent so the reply cannot arrive
		// unhandled. The serial and secret files are requested before free disk space, so
		// verification is assumed to see them already stored; this relies on the unit answering in
		// request order.
		configurationVariableQueue.add("Free Disk Space", new AugmentedRunnable<String>() {
			@Override
			public void run(String arg) {
				// The handler removes itself first so it runs only once per upgrade attempt.
				configurationVariableQueue.remove("Free Disk Space", this);
				try
				{
					final Long free_disk_space = Long.parseLong(arg);
					
					final int pid = initializeProgressDisplay(TR.get("Checking Upgrade Integrity"), 1000);
					
					pkg.setProgressListener(new ProgressListener() {
						public void progress(int done, int total) {
							if (done > 0)
								displayProgress((int)((1000l * done) / total));
						}
					});
					
					// Verification reads the whole package, so it runs off the callback thread to
					// keep the interface responsive.
					new Thread() {
						public void run() {
							try {
								String error = pkg.verify(softwareVersion, unitSerialNumber, unitSecret, free_disk_space);
								if (error == null)
									testConnectionSpeed(upgradeFile);
								else 
								{
									alert(TR.get("Incorrect or damaged upgrade:") + " " + error);
									clearProgress(pid);
								}
							}
							catch (Exception ex)
							{
								alert(TR.get("Unable to send upgrade:") + " " + ex);
								clearProgress();
							}
						}
					}.start();
				}
				catch (Exception ex)
				{
					alert(TR.get("Unable to send upgrade:") + " " + ex);
					clearProgress();
				}
			}
		});
		// The six steps are two file requests, two file replies, the configuration request, and
		// one extra count.
		initializeProgressDisplay(TR.get("Fetching Information Required For Upgrade..."), 6);
		try 
		{
			// The counter is shared between this thread and the reply handlers, which is why it is
			// volatile; ++ on it is still not atomic.
			upgradeInfoProgress = 0;

			downloadedFiles.add("/etc/solartech/serial", new AugmentedRunnable<InfoFileManagementPacket>() {
				public void run(InfoFileManagementPacket arg) {
					unitSerialNumber = new String(arg.getData());
					displayProgress(++upgradeInfoProgress);
				}
			});
			infoDaemon.getFile("/etc/solartech/serial");
			displayProgress(++upgradeInfoProgress);

			downloadedFiles.add("/etc/solartech/secret", new AugmentedRunnable<InfoFileManagementPacket>() {
				public void run(InfoFileManagementPacket arg) {
					unitSecret = new String(arg.getData());
					displayProgress(++upgradeInfoProgress);
				}
			});
			infoDaemon.getFile("/etc/solartech/secret");
			displayProgress(++upgradeInfoProgress);

			infoDaemon.requestConfiguration("Free Disk Space");
			displayProgress(++upgradeInfoProgress);
		}
		catch (Exception ex)
		{
			alert(TR.get("Unable to fetch information required for system upgrade:") + " " + ex);
			Log.warn("CMS", "Unable to fetch information required for system upgrade: ", ex);
			clearProgress();
		}
	}
	
	private volatile int upgradeInfoProgress = 0;
	
	private void sendUpgrade(File upgrade)
	{
		try
		{
			// Two files are sent:
			// A: the upgrade file itself, "upgrade.stu"
			// B: the upgrade "go" file, "upgrade.go", that triggers the upgrade on the unit.
			
			int sendProgress = (int)upgrade.length();
			// The total is the file length plus 2: one step for the pause after upload and one for
			// the go file. A file over 2 GB would overflow the int cast.
			final int pid1 = initializeProgressDisplay(TR.get("Sending Upgrade..."), sendProgress + 2);
			infoDaemon.putFile("/upgrade.stu", upgrade, new byte[262144], new ProgressListener() {
				public void progress(int done, int total) {
					displayProgress(done);
				}
			});
			
			try
			{
				// The pause gives the unit time to finish writing upgrade.stu before the go file
				// triggers the upgrade.
				Thread.sleep(1000);
			}
			catch (Exception ex)
			{
				warn(ex);
			}
			
			displayProgress(sendProgress + 1);
			// The go file is sent second because its arrival starts the upgrade on the unit, so
			// the package must already be complete.
			infoDaemon.putFile("/upgrade.go", new byte[] { 'G', 'o', '!' });
			displayProgress(sendProgress + 2);
			clearProgress(pid1);
		
			final int pid2 = initializeProgressDisplay(TR.get("Confirming upgrade was written properly..."), 20);
			
			// The size replies mark steps 3 and 4. The go reply then counts up to 20 at one step
			// per second before rebooting.
			expectingFileSize.add("/upgrade.stu", new Runnable() { public void run() { displayProgress(3); } });
			expectingFileSize.add("/upgrade.go", new Runnable() {
				public void run() { 
					displayProgress(4); 
					for (int i=5; i<=20; i++) 
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (Exception ex)
						{
							Log.error("CMS", ex);
						}
						displayProgress(i); 
					}
					
					try
					{
						Thread.sleep(600);
					}
					catch (Exception ex)
					{
						Log.error("CMS", ex);
					}
					
					clearProgress(pid2);
					
					// A secure connection reboots after 600; otherwise after 900.
					if(secureProtocol != null)
						rebootUnit(600);
					else
						rebootUnit(900);
				}
			});
			infoDaemon.requestFileSize("/upgrade.stu");
			displayProgress(1);
			infoDaemon.requestFileSize("/upgrade.go");
			displayProgress(2);
		}
		catch (Exception ex)
		{
			warn(ex);
			alert(TR.get("Unablet to transmit and trigger upgrade:") + " " + ex);
			clearProgress();
		}
	}
	
	/* Generate a temporary file containing k kilobytes of random data */
	private File getTestFile(int kCount) throws IOException {
		byte[] chunk = new byte[1024];
		Random rand = new Random();
		File file = File.createTempFile("cc3000-test-", ".data");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		for (int i = 0; i < kCount; i++) {
			rand.nextBytes(chunk);
			out.write(chunk);
		}
		out.close();
		
		return file;
	}



	/**
	 * The counter is never reset, so a second install in the same session starts beyond the 200
	 * extra steps reserved for it.
	 */
	private int keyboard_install_fake_progress_count = 1;
	
	public void installKeyboard(File keyboardFile)
	{
		try
		{
			String name = "/tmp/" + keyboardFile.getName();
			long count = keyboardFile.length();
			final int pid = initializeProgressDisplay(TR.get("Installing Add-On Keyboard..."), (int)count + 200);
			
			// Once the upload completes, the timer advances the bar past the file size while
			// waiting for the unit's command result.
			final Timer timer = new Timer(100, new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					displayProgress((int)count + keyboard_install_fake_progress_count++);
				}
			});
			
			infoDaemon.putFile(name, keyboardFile, new byte[256 * 1024], new ProgressListener() {
				public void progress(int done, int total) {
					if (done > 0)
						displayProgress(done);
					if (done >= total)
						timer.start();
				}
			});
			
			// The result handler is keyed by the command id and is added only after sendCommand
			// returns, so it depends on the reply arriving later than that.
			int id = sendCommand("Install Add-On Keyboard", name);
			
			commandResultsQueue.add(Integer.toString(id), new AugmentedRunnable<String>() {
				public void run(String o) {
					timer.stop();
					clearProgress(pid);
					if ("Success!".equals(o)) {
						info(TR.get("The Keyboard has been installed."));
					} else {
						alert(TR.get("There was an error installing the keyboard:") + " " + o);
					}
				}
			});
		}
		catch (Exception ex)
		{
			alert(TR.get("Unable to install add-on keyboard:") + " " + ex);
		}
	}
	
	/* Debug Log */
	public final void fetchDebugLog(long startDate, String[] filterTags, int filterLevel)
	{	
		try
		{
			StringBuilder params = new StringBuilder();
			
			params.append(startDate);
			params.append("::::");
			for(String tag : filterTags)
			{
				params.append(tag);
				params.append(',');
			}
			// This drops the trailing comma. With an empty tag array it removes the last digit of
			// startDate instead. The parameter format is start::::tags::::level.
			params.deleteCharAt(params.length() - 1);
			params.append("::::");
			params.append(filterLevel);
			
			sendCommand("Send Logs", params.toString());
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to fetch the debug log:") + " " + ex);
		}
	}
	
	public void clearDebugLog()
	{
		try
		{
			sendCommand("Clear Debug Logs", "");
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to clear debug log:") + " " + ex);
		}
	}
	
	/* Forensic Logs */
	public final void fetchForensicLog(int limit)
	{
		try
		{
			// A limit of zero or less sends an empty argument.
			sendCommand("Send Forensic Logs", (limit > 0) ? Integer.toString(limit) : "");
		}
		catch (Exception ex)
		{
			Log.warn("CMS", ex);
			
			alert(TR.get("Unable to fetch the forensic log:") + " " + ex);
		}
	}
	
	/* EMS Logs */

	public final void fetchEmsLog() {
		try {
			Log.info("CMS","Requesting 672 entries");
			// 672 entries are requested.
			infoDaemon.requestEmsDataLog(true, true, true, true, 672, 1);
			historicalPowerGraphDialog.show(this);
		} catch (Exception ex) {
			warn(ex);

			alert(TR.get("Unable to fetch the Power Log") + " " + ex);
		}
	}



	/**
	 * This does the same work as the download loop in fetchUpdate, but returns the temporary file
	 * to the caller. A negative content length yields an empty file.
	 */
	private final File fetchFile(String progressLabel, URL url) throws IOException
	{
		int pid = initializeProgressDisplay(progressLabel, 1000);
		
		File temp_file = File.createTempFile("cc3000-download", null);
		temp_file.deleteOnExit();
		
		URLConnection connection = url.openConnection();
		connection.connect();
		
		int length = connection.getContentLength();
		
		OutputStream out = new FileOutputStream(temp_file);
		InputStream in = (InputStream)(connection.getContent());
		
		try
		{
			byte[] buffer = new byte[16384];

			int count = 0;

			while (count < length)
			{
				int bytes_read = in.read(buffer);
				if (bytes_read < 0)
					throw new IOException(TR.get("the connection closed before the download was complete."));

				out.write(buffer, 0, bytes_read);
				count += bytes_read;
			
				int progress = (int)((1000l * (long)count) / (long)length);
				if (progress > 0)
					displayProgress(progress);
			}
		
			out.flush();
		}
		finally
		{
			in.close();
			out.close();
		}

		try
		{
			Thread.sleep(500);
		}
		catch (Exception e)
		{
		}
		
		clearProgress(pid);
		
		return temp_file;
	}
	
	private void uploadFile(File file, String filename, String label)
	{
		try
		{
			int sendProgress = (int)file.length();
			final int pid1 = initializeProgressDisplay(label, sendProgress);
			infoDaemon.putFile(filename, file, new byte[262144], new ProgressListener() {
				public void progress(int done, int total) {
					displayProgress(done);
				}
			});
			
			try
			{
				Thread.sleep(1000);
			}
			catch (Exception ex)
			{
				warn(ex);
			}
			
			clearProgress(pid1);
		}
		catch (Exception ex)
		{
			warn(ex);
			alert(TR.get("Unablet to transmit and trigger upgrade:") + " " + ex);
			clearProgress();
		}
	}
	
	/**
	 * Asks for confirmation, then downloads the chosen provision, uploads it to the
	 * unit and follows the provisioning result.
	 */
	public void launchProvisionDialog()
	{
		// Only the first option, index 0 (erase and provision), continues. Cancel is the default,
		// and closing the dialog returns -1.
		if(JOptionPane.showOptionDialog(
				ControlCenter.frame,
				TR.get("WARNING:  All user data and settings will be lost!"),
				TR.get("Are you sure you want to Provision your unit?"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				provisionWarnings,
				provisionWarnings[1])  != 0)
			return;
		
		final ProvisionDialog.Provision p = new ProvisionDialog(ControlCenter.frame).show(this, 
				configurationVariables.get("Provisioning Type"), 
				configurationVariables.get("Provisioning Version"));
		if (p == null)
			return;
		
		// download and upload in sequence on a background thread
		new Thread() {
			public void run() {
				try {
					File f = fetchFile(TR.get("Downloading Provision..."), p.url);
					uploadFile(f, "/var/lib/provision_attempt.stp",  TR.get("Uploading Provision..."));

					// now tell the unit to provision.
					
					final Runnable r = new Runnable() { 
						public void run() {
							
							String message = configurationVariables.get("Provisioning Status");
							String result = configurationVariables.get("Provisioning Result");
							// Both variables are cleared before this handler is registered, so
							// empty values are ignored until the unit reports real ones.
							if ( result == null || "".equals(result) ) // It may initially be empty; wait for a later update with data
							{
								return;
							}
							else if ( "INPROGRESS".equals(result) )
							{
								// Still working, just display the status message.
								initializeProgressDisplay(message, 1); // progress bar won't move, just provide the message					
							}
							else // they are all done, one way or another.
							{
								clearProgress();
								// The same runnable is registered under both keys, so it must be
								// removed from both or it keeps firing.
								perpetualConfigurationVariableQueue.remove("Provisioning Status", this);
								perpetualConfigurationVariableQueue.remove("Provisioning Result", this);
								
								if ("SUCCESS".equals(result))
								{
									info(TR.get("The unit has been provisioned successfully."));
								}
								else if ("REBOOT".equals(result))
								{
									info(TR.get("The unit has been provisioned successfully, and will now be rebooted to complete the process."));
									CmsUnitManagementPane.this.rebootUnit();
								}
								else if ("RESET".equals(result))
								{
									info(TR.get("The unit has been provisioned successfully, and a factory reset will now be performed to complete the process."));
									CmsUnitManagementPane.this.masterReset();
								}
								else if ("FAILURE".equals(result))
								{
									alert(TR.get("Provisioning of unit failed:") + " " + message);
								}
							}
						}
					};
					
					// clear the variables so no stale setting is picked up
					infoDaemon.sendConfiguration("Provisioning Status", "");
					infoDaemon.sendConfiguration("Provisioning Result", "");
					perpetualConfigurationVariableQueue.add("Provisioning Status", r);
					perpetualConfigurationVariableQueue.add("Provisioning Result", r);
					
					// lastly send the path of the uploaded provision file
					infoDaemon.sendConfiguration("Provisioning File", "/var/lib/provision_attempt.stp");
					Log.info("CMS", "Uploaded provision and sent config variables, now waiting for the response from the unit.\n");
					info(TR.get("The unit is now being provisioned.  This process may take up to 10 minutes.  Please be patient and wait until the process has completed which will be indicated by a change to the Software Version (indicating the provision applied) in the System Status Section."));
				}
				catch (IOException ex)
				{
					alert(TR.get("Unable to provision unit:") + " " + ex);
				}
			}
		}.start();
	}

	/**
	 * Options of the warning shown before provisioning: proceed or cancel.
	 */
	static final String[] provisionWarnings = {TR.get("Provision Unit and Erase all data"), TR.get("Do not Provision")};

	public void launchPhotocellOverrideDialog()
	{
		if (photocellOverrideDialog == null)
		{
			photocellOverrideDialog = new PhotocellOverrideDialog(ControlCenter.frame);
		}
		
		photocellOverrideDialog.show(this);
	}

	PhotocellOverrideDialog photocellOverrideDialog = null;

	/**
	 * These are the step counts of each reset's progress display.
	 */
	private final static int RESET_COUNT_RUNTIME = 2;
	private final static int RESET_COUNT_SIGN_TYPE = 2;
	private final static int RESET_COUNT_LIBRARY_OVERHEAD = 9;
	private final static int RESET_COUNT_SCHEDULE_OVERHEAD = 5;
	private final static int RESET_COUNT_SETTINGS = 10;

	public void resetRuntimeCounter(){
		resetInProgress=true;
		initializeProgressDisplay(TR.get("Resetting the run-time counter..."), RESET_COUNT_RUNTIME);
		clearRuntimeCounter();
	} 
	
	public void resetSignType(){
		resetInProgress=true;
		initializeProgressDisplay(TR.get("Resetting the sign type..."), RESET_COUNT_SIGN_TYPE);
		clearSignType();
	} 

}
