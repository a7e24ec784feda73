package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.Message;
import com.seltanex.formats.PixelTestPattern;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.TR;
import com.seltanex.info.DiskLog;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.ControlPane;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MediaFetcher;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;

public class ResetToDefaultsPane extends JPanel implements ControlPane, ActionListener
{
	private static final long serialVersionUID = 1L;

	private final MediaFetcher mediaFetcher;

    private LibrarianProtocol librarian;
    private SchedulerProtocol scheduler;
    private InfoProtocol infoProtocol;

    public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
    public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();
    public final MyInfoPacketHandler infoPacketHandler = new MyInfoPacketHandler();
    
    // These are used during fetching information, mark how much information
    // needs to be retrieved or emptied. 
    private volatile boolean reinitLibrary = false;
    private volatile boolean reinitQuickPicks = false;
    private volatile boolean reinitScheduler = false;
    private volatile boolean insertingDefaults = false;
    private volatile int dataSent = 0;
    private volatile int libraryProgress = 0;
    private volatile int schedulerProgress = 0;
    private volatile int settingsProgress = 0;
    private volatile int stopCount = 0;

    private volatile int libraryCount = 0;
    private volatile int schedulerCount = 0;

    private volatile int fetchingInformation = 0;
    private volatile boolean gettingInformation = true;
    private volatile boolean paneVisible = false;

    private static final int SETTINGS_COUNT = 14;
    
    private static int SCHEDULER_COUNT;
    private static int LIBRARY_COUNT;

    static {
	if ( SolartechVsAgile.solartech ) {
	    SCHEDULER_COUNT = 1;    // Default battery schedule;
	    LIBRARY_COUNT = 4 + 1;
	} else {
	    SCHEDULER_COUNT = 0;
	    LIBRARY_COUNT = 2 + 1;
	}
    }
    
    private static final String LOG_ID = "ResetToDefaultsPane";
    
	JButton okButton, cancelButton, runtimeButton, signButton, libraryButton, schedulerButton, informationButton, allButton,
			recalButton, compassButton, fieldMasterResetButton, radarButton, testButton;

	Timer provisioningTimer;

	private JButton rebootButton;
    
    public ResetToDefaultsPane(MediaFetcher mediaFetcher) {
		this.mediaFetcher = mediaFetcher;
		setOpaque(true);

		JPanel panel = this;
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(8, 4, 8, 4));
		panel.add(Box.createVerticalStrut(8));
	
		{
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridLayout(0,2));
			panel.add(buttonPanel);
	
				runtimeButton = new JButton(TR.get("Reset Run-Time Counter"));
				runtimeButton.setBackground(ControlConsole.OK_COLOR);
				runtimeButton.setMargin(ControlConsole.buttonMargins);
				runtimeButton.addActionListener(this);
				buttonPanel.add(runtimeButton);
	
				schedulerButton = new JButton(TR.get("Reset Schedules & Events"));
				schedulerButton.setBackground(ControlConsole.OK_COLOR);
				schedulerButton.setMargin(ControlConsole.buttonMargins);
				schedulerButton.addActionListener(this);
				buttonPanel.add(schedulerButton);
	
				libraryButton = new JButton(TR.get("Reset Message Library"));
				libraryButton.setBackground(ControlConsole.OK_COLOR);
				libraryButton.setMargin(ControlConsole.buttonMargins);
				libraryButton.addActionListener(this);
				buttonPanel.add(libraryButton);
	
				radarButton= new JButton(TR.get("Reset Radar Parameters"));
				radarButton.setBackground(ControlConsole.OK_COLOR);
				radarButton.setMargin(ControlConsole.buttonMargins);
				radarButton.addActionListener(this);
				buttonPanel.add(radarButton);
	
				informationButton = new JButton(TR.get("Restore Initial Configuration"));
				informationButton.setBackground(ControlConsole.CAUTION_COLOR);
				informationButton.setMargin(ControlConsole.buttonMargins);
				informationButton.addActionListener(this);
				buttonPanel.add(informationButton);
	
				signButton = new JButton(TR.get("Reset Sign Panel Configuration"));
				signButton.setBackground(ControlConsole.CAUTION_COLOR);
				signButton.setMargin(ControlConsole.buttonMargins);
				signButton.addActionListener(this);
				buttonPanel.add(signButton);
	
				recalButton = new JButton(TR.get("Recalibrate Touch-Screen"));
				recalButton.setBackground(ControlConsole.CAUTION_COLOR);
				recalButton.setMargin(ControlConsole.buttonMargins);
				recalButton.addActionListener(this);
				buttonPanel.add(recalButton);

				compassButton = new JButton( TR.get( "Calibrate Compass" ) );
				compassButton.setBackground( ControlConsole.CAUTION_COLOR );
				compassButton.setMargin( ControlConsole.buttonMargins );
				compassButton.addActionListener( this );
				buttonPanel.add( compassButton );

				fieldMasterResetButton = new JButton( TR.get( "User Master Reset" ) );
				fieldMasterResetButton.setBackground( ControlConsole.CAUTION_COLOR );
				fieldMasterResetButton.setMargin( ControlConsole.buttonMargins );
				fieldMasterResetButton.addActionListener( this );
				buttonPanel.add( fieldMasterResetButton );

				allButton = new JButton(TR.get("Factory Master Reset"));
				allButton.setBackground(ControlConsole.CANCEL_COLOR);
				allButton.setMargin(ControlConsole.buttonMargins);
				allButton.addActionListener(this);
				buttonPanel.add(allButton);
		}

		/// bottom row -- cancel
		{
			JPanel bp = new JPanel();
			bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
			panel.add(Box.createVerticalGlue());
			panel.add(bp);
	
				rebootButton = new JButton( TR.get( "Reboot Unit" ));
				rebootButton.setBackground( ControlConsole.CAUTION_COLOR );
				rebootButton.setMargin( ControlConsole.buttonMargins );
				bp.add( rebootButton );
				rebootButton.addActionListener(this);

				bp.add(Box.createHorizontalGlue());

				okButton = new JButton(TR.get("Cancel"));
				okButton.setBackground(ControlConsole.OK_COLOR);
				okButton.setMargin(ControlConsole.buttonMargins);
				bp.add(okButton);
				okButton.addActionListener(this);

				bp.add(Box.createHorizontalStrut(8));
		}
    }

	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();

		if ( source == cancelButton )
			ControlConsole.goBack();

		if ( source == okButton ) {
			ControlConsole.goBack();
		}
		if ( source == rebootButton ) {
			ControlConsole.go( 52 );
		}

		if (source == runtimeButton) {
			try {
				InformationDaemon.setConfiguration("Current Runtime", "0");
				mediaFetcher.showText(TR.get("The Run-Time counter has been reset."));
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to reset the runtime counter: ") + ex);
			}
		}

		if (source == recalButton) {
			try {
				boolean success = false;
				File f = new File("/etc/ti_ads7846_cal.data");
				if (f.exists()) {
					success = f.renameTo(new File("/etc/ti_ads7846_cal.data.old"));
				} else {
					f = new File("/etc/pointercal");
					success = f.renameTo(new File("/etc/pointercal.old"));
				}

				if (!success) {
					throw new IOException(TR.get("Unable to remove old calibration data."));
				}

				FileUtils.fsyncDirectory(f);

				// restart
				ControlConsole.go( 52 );
			} catch (Exception ex) {
				mediaFetcher.showText(TR.get("Unable to start touchscreen recalibration:") + " " + ex);
			}
		}

		if (source == signButton) {
			String result = InformationDaemon.command("Forget Sign Parameters", "");
			
			if ("success".equals(result)) {
				// restart
				ControlConsole.go( 52 );
			} else {
				mediaFetcher.showText(TR.get("Unable to remove sign type information."));
			}
		}
		  
		if (source == libraryButton) {
			settingsProgress = schedulerProgress = libraryProgress = dataSent = 0;
			stopCount = schedulerCount + SCHEDULER_COUNT + libraryCount*2 + LIBRARY_COUNT;
			mediaFetcher.initializeProgressDisplay(TR.get("Resetting Library..."), stopCount);
			resetSchedules();
			resetLibrary();
		}

		if (source == schedulerButton) {
			settingsProgress = schedulerProgress = libraryProgress = dataSent = 0;
			stopCount = schedulerCount + SCHEDULER_COUNT;
			mediaFetcher.initializeProgressDisplay(TR.get("Resetting Scheduler..."), stopCount);
			resetSchedules();
		}

		if (source == radarButton) {
			String result = InformationDaemon.command( "Forget Radar Parameters", "" );
			if ("success".equals(result)) {
				ControlConsole.go( 52 );
			} else {
				mediaFetcher.showText(TR.get("Unable to reset radar parameter information."));
			}
		}

		if (source == informationButton) {
			settingsProgress = schedulerProgress = libraryProgress = dataSent = 0;
			stopCount = SETTINGS_COUNT;
			mediaFetcher.initializeProgressDisplay(TR.get("Resetting Settings..."), stopCount);
			resetControllerSettings(false);
		}

		if (source == fieldMasterResetButton) {
			settingsProgress = schedulerProgress = libraryProgress = dataSent = 0;
			stopCount = libraryCount*2 + LIBRARY_COUNT + schedulerCount + SCHEDULER_COUNT + SETTINGS_COUNT;
			mediaFetcher.initializeProgressDisplay(TR.get("Resetting Everything..."), stopCount);
			resetControllerSettings(false);
			resetSchedules();
			resetLibrary();
		}

		if (source == allButton) {
			String ntcipControl = InformationDaemon.getConfiguration("NTCIP Interface Control");
			if (!"disabled".equals(ntcipControl)) {
				mediaFetcher.showText(TR.get("NTCIP must be disabled for reset functionality to be available."));
			} else {
				settingsProgress = schedulerProgress = libraryProgress = dataSent = 0;
				stopCount = libraryCount*2 + LIBRARY_COUNT + schedulerCount + SCHEDULER_COUNT + SETTINGS_COUNT;
				mediaFetcher.initializeProgressDisplay(TR.get("Resetting Everything..."), stopCount);
				resetControllerSettings(true);
				resetSchedules();
				resetLibrary();
			}
		}

		if ( source == provisioningTimer ) {
			String message = InformationDaemon.getConfiguration("Provisioning Status");
			String result = InformationDaemon.getConfiguration("Provisioning Result");
			if ( "SUCCESS".equals( result ) || "REBOOT".equals( result ) || "RESET".equals( result ) ) {
				provisioningTimer.stop();
				mediaFetcher.displayProgress(2);
				mediaFetcher.clearProgress();
				ControlConsole.go( 52 );
			}
			if ( "FAILURE".equals( result ) ) {
				provisioningTimer.stop();
				mediaFetcher.clearProgress();
				mediaFetcher.showText( TR.get("Error with re-provisioning the unit:") + " " + message );
			}
		}

		if( source == compassButton ) {
			ControlConsole.go( 74 );
		}
	}

	private final Object progressLock = new Object();
    
	private final void checkResetProgress() {
		boolean done;
		
		synchronized( progressLock ) {
			// If the pane isn't visible, don't finalize anything.
			done = paneVisible && (dataSent + schedulerProgress + libraryProgress + settingsProgress) >= stopCount;
			if( done ) {
				stopCount = Integer.MAX_VALUE;
			}
		}

		if( done ) {
			finish();
		}
	}

	@Override
    public void showPane( boolean forward ) {
		ControlConsole.setCenter( this, null );
		paneVisible = true;
	
		{
			infoProtocol = DisplayController.dc.informationProtocol;
			infoProtocol.addListener( infoPacketHandler );
		}
		mediaFetcher.initializeProgressDisplay( TR.get("Fetching information..."), 4 );
		fetchingInformation = 0;
		reinitScheduler = reinitQuickPicks = reinitLibrary = insertingDefaults = false;
		gettingInformation = true;
	
		try {
			scheduler.requestScheduleList();
			mediaFetcher.displayProgress(++fetchingInformation);
			if (fetchingInformation >= 5) {
				mediaFetcher.clearProgress();
			}
	
			libraryCount = 0;
	
			librarian.requestItemList();
			mediaFetcher.displayProgress(++fetchingInformation);
	
			librarian.requestLibraryItemList("QuickPicks");
			mediaFetcher.displayProgress(++fetchingInformation);
			if (fetchingInformation >= 5) {
				mediaFetcher.clearProgress();
			}
		} catch ( IOException ex ){
			mediaFetcher.showText( TR.get("Unable to retrieve current information: ") + ex );
		}
    }
	

	@Override
    public void hidePane() {
		// Sensible state for next showing.
		paneVisible = false;

		infoProtocol.removeListener( infoPacketHandler );
    }

	@Override
	public JComponent getJComponent() {
		return this;
	}

	@Override
	public boolean switchTextLanguage() {
		return false;
	}

	@Override
	public void dispose() {
		infoProtocol.removeListener( infoPacketHandler );
		librarian.removeListener( librarianPacketHandler );
		scheduler.removeListener( schedulerPacketHandler );
	}

	public void resetLibrary() {
		DiskLog.log("Resetting Library");
		reinitLibrary = true;
		reinitQuickPicks = true;

		try {
			librarian.requestItemList();
			librarian.requestLibraryItemList("QuickPicks");
		} catch (IOException ex) {
			mediaFetcher.showText(TR.get("Unable to find library items to reset them."));
		}
    }
    
    public void resetSchedules() {
    	DiskLog.log("Resetting Schedules");
		reinitScheduler = true;
	
		try {
			scheduler.setOverrideSequence("");
			scheduler.requestScheduleList();
		} catch (IOException ex) {
			mediaFetcher.showText(TR.get("Unable to find schedules to reset them."));
		}
    }

    public void resetControllerSettings(boolean factory) {
    	DiskLog.log("Resetting Controller Settings");
		
		String intensityCurveName = InformationDaemon.getConfiguration("Intensity Curve Name");

		// Reset the settings that are stored in the information daemon.
		if (factory) {
			InformationDaemon.command("Reset Configuration Variables", "");
		} else {
			try {
				InformationDaemon.setBatteryVoltageOffset(0.3);
				InformationDaemon.setTemperatureOffset(0.0);
			} catch (Exception ex) {
				mediaFetcher.showText(TR.get("Unable to restore initial configuration:") + " " + ex);
			}
		}
	
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
		
		DiskLog.log("  resetting photocell limits");
		// The photocell limits are different depending on which intensity curve is loaded.
		try {
			if ( factory ) {
				infoProtocol.setPhotocellLimits(1500,3750);
			} else if ("Solar Powered".equals(intensityCurveName) 
					|| "".equals(intensityCurveName) 
					|| intensityCurveName == null ) 
			{
				infoProtocol.setPhotocellLimits(1500,3750);
			} else if ("Line Powered (Low Light Pollution)".equals(intensityCurveName)) {
				infoProtocol.setPhotocellLimits(500,3000);
			} else if ("Line Powered (High Light Pollution)".equals(intensityCurveName)) {
				infoProtocol.setPhotocellLimits(500,3000);
			} else if ("Line Powered (Indoor)".equals(intensityCurveName)) {
				infoProtocol.setPhotocellLimits(100,1000);
			}
		} catch (IOException ex) {
			mediaFetcher.showText(TR.get("Unable to set photocell limits: ") + ex);
		}
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
		
		DiskLog.log("  resetting font set");
		if ( factory ) {
			if ( SolartechVsAgile.solartech )
				setFontSet( "english" );
			else
				setFontSet( "agile" );
		}
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
	
		DiskLog.log("  resetting language");
		if ( factory )
			TR.setLanguage( "english" );
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
	
		DiskLog.log("  resetting security credentials");
		try {
			AuthCredential.clearAllPasswords();
		} catch (IOException ex) {
			mediaFetcher.showText(TR.get("Unable to clear passwords: ") + ex);
		}
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
	
		DiskLog.log("  resetting runtime counter");
		try {
			InformationDaemon.setConfiguration("Current Runtime", "0");
		} catch (IOException ex) {
			mediaFetcher.showText(TR.get("Unable to reset the runtime counter: ") + ex);
		}
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
	
		DiskLog.log("  resetting communication password");
		if ( factory ) {
			try {
				InformationDaemon.setCommSecret(null);
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to set communications secret: ") + ex);
			}
		}
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
		
		DiskLog.log(" resetting IP address");
		if ( factory ) {
			try {
				PrintWriter conf = new PrintWriter(new BufferedWriter(new FileWriter("/etc/network.conf", false)));
	
				conf.println("# Can be one of 'dhcp', 'static', or 'disabled'");
				conf.println("IPV4_MODE=dhcp");
				conf.println("");
				conf.println("# These are only used when IPV4_MODE is 'static'");
				conf.println("IPV4_ADDRESS=192.168.10.2");
				conf.println("IPV4_GATEWAY=192.168.10.1");
				conf.println("IPV4_NETMASK=255.255.255.0");
				conf.println("");
	
				conf.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				mediaFetcher.showText(TR.get("Unable to save network configuration: ") + ex);
			}
		}
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
	
		DiskLog.log("  resetting WiFi");
		if ( factory )
			InformationDaemon.command("Set WIFI Parameters", "disabled");
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
	
		DiskLog.log("  resetting serial modem config");
		if ( factory ) {
			try {
				InformationDaemon.setSerialModemConfig(FileUtils.slurp("/usr/py/multiplexer/configs/No Serial Modem"));
			} catch (IOException ex) {
				ex.printStackTrace();
				mediaFetcher.showText(TR.get("Unable to save modem configuration: ") + ex);
			}
		}
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
	
		DiskLog.log("  resetting sign parameters");
		if ( factory ) {
			String result = InformationDaemon.command("Forget Sign Parameters", "");
			
			if (!"success".equals(result)) {
				mediaFetcher.showText(TR.get("Unable to remove sign type information."));
			}
		}
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
	
		DiskLog.log("  resetting NTCIP data");
		if ( factory )
			new File("/var/py/ntcip.data").delete();
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
	
		DiskLog.log("  resetting NTCIP permanent messages");
		if ( factory )
			new File("/var/py/permanents.txt").delete();
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}

		DiskLog.log("  reseting paradar parameters.");
		InformationDaemon.command( "Forget Radar Parameters", "" );
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}

		checkResetProgress();
    }

    public static void setFontSet( String language ) {
		try {
			File src = new File("/usr/share/fonts/" + 
					    language + 
					    "_fontList.txt");
			
			int size = (int)src.length();
			byte[] buffer = new byte[size];

			FileInputStream in = new FileInputStream(src);
			RandomAccessFile out = new RandomAccessFile("/usr/share/fonts/fontList.txt", "rw");

			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			out.setLength( size );
			out.getFD().sync();
			out.close();
			in.close();

			FileUtils.fsyncDirectory( src );
		} catch ( IOException ex ) {
			Log.error( LOG_ID, ex );
		}
    }

	private void finish() {
		DiskLog.log("Finalizing Reset");

		reinitScheduler = false;
		reinitQuickPicks = false;
		reinitLibrary = false;
		insertingDefaults = false;
		gettingInformation = false;
		mediaFetcher.clearProgress();
	
		// If we have a provisioning file, start the re-provisioning process
		File prov = new File("/var/lib/current_provision.stp");
		if( prov.exists() ){
			mediaFetcher.initializeProgressDisplay( TR.get("Re-Provisioning..."), 2);
			try{
				InformationDaemon.setConfiguration("Provisioning Status", "");
				InformationDaemon.setConfiguration("Provisioning Result", "");
	
				// Send the command to provision the unit with a file
				InformationDaemon.setConfiguration("Provisioning File", prov.getAbsolutePath());
				
				// Poll the information daemon until the provisioning process has completed.
				provisioningTimer = new Timer(500, this);
				provisioningTimer.start();
				mediaFetcher.displayProgress(1);
			} catch(Exception ex){
				mediaFetcher.clearProgress();
				mediaFetcher.showText(TR.get("Unable to re-provision system:") + " " + ex);
			} 
		} else {
			// There isn't a provisioning file, restart the control console.
				ControlConsole.go( 52 );
		}
		DiskLog.log("Reset Complete");
    }

    class MySchedulerPacketHandler extends SchedulerPacketHandler {
		@Override
		public synchronized void setProtocolHandler(SchedulerProtocol scheduler) {
			ResetToDefaultsPane.this.scheduler = scheduler;
		}

		@Override
		public void informationPacket(SchedulerInformationPacket informationPacket) {
			SchedulerPacket[] schedules = informationPacket.getSchedulerPackets();
	
			// If this was needed to reinit the schedule, remove all the schedules from
			// the client. 
			if (ResetToDefaultsPane.this.reinitScheduler) {
				for (int i = 0; i < schedules.length; i++) {
					try {
						ResetToDefaultsPane.this.scheduler.cancelSchedule(schedules[i].getSchedule());
					} catch (IOException ex) {
						mediaFetcher.showText(TR.get("Unable to delete schedule: ") + ex);
					}
					synchronized (progressLock) {
						schedulerProgress++;
						mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
					}
				}

				checkResetProgress();
	
				// Setup the initial schedule
				insertDefaultSchedules();
				ResetToDefaultsPane.this.reinitScheduler = false;
			} else if (ResetToDefaultsPane.this.gettingInformation) {
				ResetToDefaultsPane.this.schedulerCount = schedules.length;
				mediaFetcher.displayProgress(++ResetToDefaultsPane.this.fetchingInformation);
				if (ResetToDefaultsPane.this.fetchingInformation >= 5) {
					mediaFetcher.clearProgress();
				}
			}
		}
    }
    
    class MyLibrarianPacketHandler extends LibrarianPacketHandler {
		@Override
		public void setProtocolHandler(LibrarianProtocol librarian) {
			ResetToDefaultsPane.this.librarian = librarian;
		}

		@Override
		public void itemListPacket(LibrarianItemListPacket itemListPacket) {
			String[] items = itemListPacket.getItems();
	
			if (ResetToDefaultsPane.this.reinitLibrary) {
				// Work on a copy of the item list while deleting.
				String[] copy = new String[items.length];
				System.arraycopy(items, 0, copy, 0, items.length);
	
				for (int i = 0; i < copy.length; i++) {
					try {
						ResetToDefaultsPane.this.librarian.deleteItem(copy[i]);
						synchronized (progressLock) {
							libraryProgress++;
							mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						mediaFetcher.showText(TR.get("Unable to delete message") + " \"" + items[i] + "\": " + ex);
					}
				}
				
				// Setup the default messages
				ResetToDefaultsPane.this.insertingDefaults = true;
				insertDefaultMessages();
				ResetToDefaultsPane.this.reinitLibrary = false;
			} else if (ResetToDefaultsPane.this.gettingInformation) {
				ResetToDefaultsPane.this.libraryCount += items.length;
				mediaFetcher.displayProgress(++ResetToDefaultsPane.this.fetchingInformation);
				if (ResetToDefaultsPane.this.fetchingInformation >= 5) {
					mediaFetcher.clearProgress();
				}
			}
		}

		@Override
		public void libraryItemListPacket(LibrarianLibraryItemListPacket libraryItemListPacket) {
			String[] items = libraryItemListPacket.getItems();
	
			if (ResetToDefaultsPane.this.reinitQuickPicks) {
				// Work on a copy of the item list while deleting.
				String[] copy = new String[items.length];
				for (int i = 0; i < items.length; i++) {
					copy[i]= items[i];
				}
	
				for (int i = 0; i < copy.length; i++) {
					try {
						ResetToDefaultsPane.this.librarian.deleteLibraryItem("QuickPicks", copy[i]);
						synchronized (progressLock) {
							libraryProgress++;
							mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
						}
					} catch (IOException ex) {
						ex.printStackTrace();
						mediaFetcher.showText(TR.get("Unable to delete message") + " \"" + items[i] + "\": " + ex);
					}
				}
				ResetToDefaultsPane.this.reinitQuickPicks = false;
				checkResetProgress();
			} else if (ResetToDefaultsPane.this.gettingInformation) {
				ResetToDefaultsPane.this.libraryCount += items.length;
				mediaFetcher.displayProgress(++ResetToDefaultsPane.this.fetchingInformation);
				if (ResetToDefaultsPane.this.fetchingInformation >= 5) {
					mediaFetcher.clearProgress();
				}
			}
		}

		@Override
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket deletionAcknowledgementPacket) {
			if (ResetToDefaultsPane.this.reinitLibrary || ResetToDefaultsPane.this.reinitQuickPicks || ResetToDefaultsPane.this.insertingDefaults) {
				synchronized (progressLock) {
					libraryProgress++;
					mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
				}
				checkResetProgress();
			}
		}

		@Override
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket insertionAcknowledgementPacket) {
			if (ResetToDefaultsPane.this.reinitLibrary || ResetToDefaultsPane.this.insertingDefaults) {
				synchronized (progressLock) {
					libraryProgress++;
					mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
				}
				checkResetProgress();
			}
		}
		
		@Override
		public void errorPacket(LibrarianErrorPacket errorPacket) {
			mediaFetcher.showText(errorPacket.getError());
		}
    }
    
	private class MyInfoPacketHandler extends InfoPacketHandler {
    }

	private void insertDefaultMessages() {
		// Reset the default sequence
		try {
			scheduler.setDefaultSequence( "_blank" );
		} catch (IOException ex) {
			mediaFetcher.showText(TR.get("Unable to reinitialize default message: ") + ex);
		}
		synchronized (progressLock) {
			libraryProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
	    
		if ( SolartechVsAgile.solartech ) {
			// Load the low battery warning into the library
			SequenceBuffer buf = new SequenceBuffer("Low Battery Warning");

			// First the "CAUTION" WARNING
			SfmString sfmString = new SfmString(3, "\u0003\nCAUTION\n\n");
			StaticString awtString = new StaticString("");
			{
				Message msg = new Message(sfmString, "", 2000);
				buf.addStage(msg, 2000, 0);
			}
	
			// Second a blank message
			{
				Message msg = new Message(awtString, "", 2000);
				buf.addStage(msg, 2000, 0);
			}
	
			try {
				librarian.sendItem(buf);
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to load loaw battery warning message: ") + ex);
			}
	
			synchronized (progressLock) {
				libraryProgress++;
				mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
			}
		}

		// Pixel test pattern
		Sequence seq = PixelTestPattern.get(ControlConsole.boardWidth,
							ControlConsole.boardHeight);
	
		try {
			librarian.sendItem(seq);
		} catch (IOException ex) {
			mediaFetcher.showText(TR.get("Unable to load pixel test pattern: ") + ex);
		}
		synchronized (progressLock) {
			libraryProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}

		checkResetProgress();
    }
    
    public void insertDefaultSchedules() {
	    if ( SolartechVsAgile.solartech ) {
		    try {
			    // Battery voltage schedule start warning on low battery
			    Schedule s = new EventSchedule(1,
				    "BatteryVoltage",
				    0,
				    109,
				    2000,
				    "Low Battery Warning");
			    scheduler.send(s);
			    System.out.println("Just sent the low battery schedule."); 
				    synchronized (progressLock) {
					    dataSent++;
					    mediaFetcher.displayProgress(dataSent + schedulerProgress + libraryProgress + settingsProgress);
				    }
			    } catch (IOException ex) {
				    mediaFetcher.showText(TR.get("Unable to insert the default schedules: ") + ex);
			    }
		    }

		checkResetProgress();
    }
  }
