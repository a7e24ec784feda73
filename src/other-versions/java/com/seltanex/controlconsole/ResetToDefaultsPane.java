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

public class ResetToDefaultsPane extends JPanel implements ControlPane, ActionListener {
	
	private static final long serialVersionUID = 1L;

	private final MediaFetcher mediaFetcher;
	
	private LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;
	private InfoProtocol infoProtocol;

	public final MyLibrarianPacketHandler	librarianPacketHandler	= new MyLibrarianPacketHandler();
	public final MySchedulerPacketHandler	schedulerPacketHandler	= new MySchedulerPacketHandler();
	public final MyInfoPacketHandler		infoPacketHandler		= new MyInfoPacketHandler();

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
	
	private static final int SETTINGS_COUNT = 14; // This changes every time you add an entry to the resetControllerSettings()
	private static int SCHEDULER_COUNT;
	private static int LIBRARY_COUNT;
	
	private static final String LOG_ID = "ResetToDefaultsPane"; 
    
    JButton okButton,		cancelButton, runtimeButton, signButton,
    		libraryButton, schedulerButton, informationButton, allButton,
    		recalButton, fieldMasterResetButton, radarButton, testButton;
    
    Timer provisioningTimer;

    private JButton rebootButton;
    
    public ResetToDefaultsPane(MediaFetcher mediaFetcher) {

    	this.mediaFetcher = mediaFetcher;

        setOpaque(true);
        
        JPanel panel = this;

        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 4, 8, 4));

        panel.add(Box.createVerticalStrut(8));

        JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayout(0, 2));

        panel.add(panel2);

        JButton button;
        runtimeButton = button = new JButton(TR.get("Reset Run-Time Counter"));
        button.setBackground(ControlConsole.OK_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        panel2.add(button);

        schedulerButton = button = new JButton(TR.get("Reset Schedules & Events"));
        button.setBackground(ControlConsole.OK_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        panel2.add(button);

        libraryButton = button = new JButton(TR.get("Reset Message Library"));
        button.setBackground(ControlConsole.OK_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        panel2.add(button);

        radarButton = button = new JButton(TR.get("Reset Radar Parameters"));
        button.setBackground(ControlConsole.OK_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        panel2.add(button);

        informationButton = button = new JButton(TR.get("Restore Initial Configuration"));
        button.setBackground(ControlConsole.CAUTION_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        panel2.add(button);

        signButton = button = new JButton(TR.get("Reset Sign Panel Configuration"));
        button.setBackground(ControlConsole.CAUTION_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        panel2.add(button);

        recalButton = button = new JButton(TR.get("Recalibrate Touch-Screen"));
        button.setBackground(ControlConsole.CAUTION_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        panel2.add(button);

        fieldMasterResetButton = button = new JButton(TR.get("User Master Reset"));
        button.setBackground(ControlConsole.CAUTION_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        panel2.add(button);

        allButton = button = new JButton(TR.get("Factory Master Reset"));
        button.setBackground(ControlConsole.CANCEL_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        panel2.add(button);

        {
            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
            panel.add(Box.createVerticalGlue());
            panel.add(p);
            
            rebootButton = button = new JButton(TR.get("Reboot Unit"));
            button.setBackground(ControlConsole.CAUTION_COLOR);
            button.setMargin(ControlConsole.buttonMargins);
            p.add(button);
            button.addActionListener(this);

            p.add(Box.createHorizontalGlue());

            okButton = button = new JButton(TR.get("Cancel"));
            button.setBackground(ControlConsole.OK_COLOR);
            button.setMargin(ControlConsole.buttonMargins);
            p.add(button);
            button.addActionListener(this);

            p.add(Box.createHorizontalStrut(8));
        }
    }
    
    /**
     * Fires actions on certain JButtons
     * 
     * runtimeButton - reset runtime counter
     * schedulerButton - reset schedules and announcements 
     * libraryButton - reset library of items
     * radarButton - reset radar parameters
     * informationButton - restore initial configuration
     * recalButton - recalibrate touch screen
     * fieldMasterResetButton - reset settings, schedules and library
     * allButton - factory reset of settings, schedules and library
     */
    @SuppressWarnings("deprecation")
	public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();

        if (source == cancelButton) {
            ControlConsole.goBack();
        }

        if (source == okButton) {
            ControlConsole.goBack();
        }

        if (source == rebootButton) {
        	ControlConsole.go(52);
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
        		{
        			boolean success = false;

        			File f = new File("/etc/ti_ads7846_cal.data");

        			if (f.exists()) {
        				success = f.renameTo(new File("/etc/ti_ads7846_cal.data.old")); // backup the old calibration data
        			} else {
        				f = new File("/etc/pointercal");
        				success = f.renameTo(new File("/etc/pointercal.old"));
        			}

        			if (!success) {
        				throw new IOException(TR.get("Unable to remove old calibration data."));
        			}

        			FileUtils.fsyncDirectory(f);
        		}

        		ControlConsole.go(52);
        	}

        	catch (Exception ex) { 
        		mediaFetcher.showText(TR.get("Unable to start touchscreen recalibration:") + " " + ex);
        	}
        }

        if (source == signButton) {
        	String result = InformationDaemon.command("Forget Sign Parameters", "");

        	if ("success".equals(result)) {
        		ControlConsole.go(52);
        	} else {
        		// Post Error for Operator!
        		mediaFetcher.showText(TR.get("Unable to remove sign type information."));
        	}
        }

        if (source == libraryButton) {
        	settingsProgress = 0;
        	schedulerProgress = 0;
        	libraryProgress = 0;
        	dataSent = 0;
        	mediaFetcher.initializeProgressDisplay(TR.get("Resetting Library..."), stopCount = schedulerCount +  SCHEDULER_COUNT + (2 * libraryCount) + LIBRARY_COUNT);
        	resetSchedules();
        	resetLibrary();
        }

        if (source == schedulerButton) {
        	settingsProgress = 0;
        	schedulerProgress = 0;
        	libraryProgress = 0;
        	dataSent = 0;
        	mediaFetcher.initializeProgressDisplay(TR.get("Resetting Scheduler..."), stopCount = schedulerCount + SCHEDULER_COUNT);
        	resetSchedules();
        }

        if (source == radarButton) {
        	String result = InformationDaemon.command("Forget Radar Parameters", "");

        	if ("success".equals(result)) {
        		ControlConsole.go(52);
        	} else {
        		// Post Error for Operator!
        		mediaFetcher.showText(TR.get("Unable to reset radar parameter information."));
        	}
        }

        if (source == informationButton) {
        	settingsProgress = 0;
        	schedulerProgress = 0;
        	libraryProgress = 0;
        	dataSent = 0;
        	mediaFetcher.initializeProgressDisplay(TR.get("Resetting Settings..."), stopCount = SETTINGS_COUNT);
            resetControllerSettings(false);
        }
        
        if (source == fieldMasterResetButton) {
        	settingsProgress = 0;
        	schedulerProgress = 0;
        	libraryProgress = 0;
        	dataSent = 0;
        	mediaFetcher.initializeProgressDisplay(TR.get("Resetting Everything..."), stopCount = 2*libraryCount + LIBRARY_COUNT + schedulerCount + SCHEDULER_COUNT + SETTINGS_COUNT);
			resetControllerSettings(false);
			resetSchedules();
			resetLibrary();
        }

        if (source == allButton) {
        	String ntcipControl = InformationDaemon.getConfiguration("NTCIP Interface Control");

    		if (!"disabled".equals(ntcipControl)) {
    			mediaFetcher.showText(TR.get("NTCIP must be disabled for reset functionality to be available.")); // message for Operator
    			return;
    		}

        	settingsProgress = 0;
        	schedulerProgress = 0;
        	libraryProgress = 0;
        	dataSent = 0;
        	mediaFetcher.initializeProgressDisplay(TR.get("Resetting Everything..."), stopCount = 2*libraryCount + LIBRARY_COUNT + schedulerCount + SCHEDULER_COUNT + SETTINGS_COUNT);
			resetControllerSettings(true);
			resetSchedules();
			resetLibrary();
        }

        if (source == provisioningTimer) {
        	String message = InformationDaemon.getConfiguration("Provisioning Status");
        	String result = InformationDaemon.getConfiguration("Provisioning Result");

        	if ("SUCCESS".equals(result) || "REBOOT".equals(result) || "RESET".equals(result)) {
        		provisioningTimer.stop();
        		mediaFetcher.displayProgress(2);
        		mediaFetcher.clearProgress();
        		ControlConsole.go(52);
        	}

        	if ("FAILURE".equals(result)) {
        		provisioningTimer.stop();
        		mediaFetcher.clearProgress();
        		mediaFetcher.showText(TR.get("Error with re-provisioning the unit:") + " " + message);
        	}
        }
    }

    /**
	 * Guards the progress counters.
	 */
	private final Object progressLock = new Object();

	/**
	 * Finishes the reset once all of the expected steps are done.
	 */
	private final void checkResetProgress() {
		boolean done;
		synchronized (progressLock) {
			done = paneVisible && dataSent + (schedulerProgress + libraryProgress + settingsProgress) >= stopCount;
			if (done) {
				stopCount = Integer.MAX_VALUE;
			}
		}

		if (done) {
			finish();
		}
	}

	static {
		if (SolartechVsAgile.solartech) {
			SCHEDULER_COUNT = 1;
			LIBRARY_COUNT = 5;
		} else {
			SCHEDULER_COUNT = 0;
			LIBRARY_COUNT = 3;
		}
	}

	public void showPane(boolean forward) {
        ControlConsole.setCenter(this, null);
        
        paneVisible = true;
        
        infoProtocol = DisplayController.dc.informationProtocol;
        infoProtocol.addListener(infoPacketHandler);

        mediaFetcher.initializeProgressDisplay(TR.get("Fetching information..."), 4);

        fetchingInformation = 0;
        reinitScheduler = false;
        reinitQuickPicks = false;
        reinitLibrary = false;
        insertingDefaults = false;
        gettingInformation = true;
        try {
			scheduler.requestScheduleList();
			mediaFetcher.displayProgress(++fetchingInformation);
			if ( fetchingInformation >= 5 ) {
				mediaFetcher.clearProgress();
			}
			libraryCount = 0;
			librarian.requestItemList();
			mediaFetcher.displayProgress(++fetchingInformation);
			librarian.requestLibraryItemList("QuickPicks");
			mediaFetcher.displayProgress(++fetchingInformation);
			if ( fetchingInformation >= 5 ) {
				mediaFetcher.clearProgress();
			}
		} catch (IOException ex) {
            mediaFetcher.showText(TR.get("Unable to retrieve current information: ") + ex);
		}
    }

    public void hidePane() {
        paneVisible = false;
    	infoProtocol.removeListener(infoPacketHandler);
    }

    public JComponent getJComponent() {
        return this;
    }

    public boolean switchTextLanguage() {
        return false;
    }

    public void dispose() {
    	infoProtocol.removeListener(infoPacketHandler);
    	librarian.removeListener(librarianPacketHandler);
    	scheduler.removeListener(schedulerPacketHandler);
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
    
    public void resetControllerSettings(boolean factory ) {
    	DiskLog.log("Resetting Controller Settings");
        String intensityCurveName = InformationDaemon.getConfiguration("Intensity Curve Name");
        if ( factory ) {
        	InformationDaemon.command("Reset Configuration Variables", "");
        } else {
            try {
				InformationDaemon.setBatteryVoltageOffset(0.3);
				InformationDaemon.setTemperatureOffset(0d);
			} catch (Exception ex) {
	            mediaFetcher.showText(TR.get("Unable to restore initial configuration:") + " " + ex);
			}
        }
		synchronized ( progressLock ) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
		DiskLog.log("  resetting photocell limits");
		try {
            if (factory) {
                infoProtocol.setPhotocellLimits(1500, 3750);
            } else {
            	if ( "Solar Powered".equals(intensityCurveName) || "".equals(intensityCurveName) || intensityCurveName == null ) {
                    infoProtocol.setPhotocellLimits(1500, 3750);
                } else if ( "Line Powered (Low Light Pollution)".equals(intensityCurveName) ) {
                    infoProtocol.setPhotocellLimits(500, 3000);
                } else if ( "Line Powered (High Light Pollution)".equals(intensityCurveName) ) {
                    infoProtocol.setPhotocellLimits(500, 3000);
                } else if ("Line Powered (Indoor)".equals(intensityCurveName)) {
                    infoProtocol.setPhotocellLimits(100, 1000);
                }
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
			if ( SolartechVsAgile.solartech ) {
				setFontSet("english");		
			} else {
				setFontSet("agile");				
			}
		}
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
		DiskLog.log("  resetting language");
		if ( factory ) {
			TR.setLanguage("english");
		}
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
			// rewrite the network configuration with the default values
			try {
				PrintWriter conf = new PrintWriter(
						new BufferedWriter(
								new FileWriter("/etc/network.conf", false)));
				
				conf.println("# Can be one of 'dhcp', 'static', or 'disabled'");
				conf.println("IPV4_MODE=dhcp");
				
				conf.println("");	
				conf.println("# These are only used when IPV4_MODE is 'static'");
				conf.println("IPV4_ADDRESS=192.168.10.2");
				conf.println("IPV4_GATEWAY=192.168.10.1");
				conf.println("IPV4_NETMASK=255.255.255.0");
				conf.println("");
				
				conf.close();
			}
			catch ( IOException ex ) {
			    ex.printStackTrace();
				mediaFetcher.showText(TR.get("Unable to save network configuration: ") + ex); // error when trying to write network config file
			}

		}        
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
		DiskLog.log("  resetting WiFi");
		if ( factory ) {
			InformationDaemon.command("Set WIFI Parameters", "disabled");
		}		
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
		DiskLog.log("  resetting serial modem config");
		if ( factory ) {
			try {
				InformationDaemon.setSerialModemConfig(FileUtils.slurp("/usr/py/multiplexer/configs/No Serial Modem"));
			}
			catch( IOException ex ) {
			    ex.printStackTrace();
				mediaFetcher.showText(TR.get("Unable to save modem configuration: ") + ex); // error when trying to write Serial Modem file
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
		if ( factory ) {
			new File("/var/py/ntcip.data").delete();
		}		
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
		DiskLog.log("  resetting NTCIP permanent messages");
		if ( factory ) {
			new File("/var/py/permanents.txt").delete();
		}		
		synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
		DiskLog.log("  reseting paradar parameters.");
		InformationDaemon.command("Forget Radar Parameters", "");
        synchronized (progressLock) {
			settingsProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
		checkResetProgress();		
	}
	
	
	public static void setFontSet(String language) {
    	FileInputStream in = null;
    	RandomAccessFile out = null;

    	try {
    		File src = new File("/usr/share/fonts/" + language + "_fontList.txt");
    		int size = (int) src.length();
    		byte[] buffer = new byte[size];
    		in = new FileInputStream(src);

    		out = new RandomAccessFile("/usr/share/fonts/fontList.txt", "rw");
    		int count;

    		while ((count = in.read(buffer)) > 0) {
    			out.write(buffer, 0, count);
    		}
    		out.setLength(size);

    		out.getFD().sync();
    		out.close();
    		in.close();
    		FileUtils.fsyncDirectory(src);
    	}
    	catch (IOException ex) {
    		Log.error(LOG_ID, ex);
    	}
	}

    private class MySchedulerPacketHandler extends SchedulerPacketHandler {
		
		public synchronized void setProtocolHandler(SchedulerProtocol p) {

			scheduler = p;
		}

		public void informationPacket(SchedulerInformationPacket p) {
			SchedulerPacket[] schedules = p.getSchedulerPackets();
			
			if ( reinitScheduler ) {
				for (int i = 0; i < schedules.length; i++) {
					try {
						scheduler.cancelSchedule(schedules[i].getSchedule());
					}
					catch (IOException ex) {
						mediaFetcher.showText(TR.get("Unable to delete schedule: ") + ex);
					}
					synchronized (progressLock) {
						schedulerProgress++;
						mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
					}
				}
				checkResetProgress();
				insertDefaultSchedules();
				reinitScheduler = false;
			}
			else if ( gettingInformation ) {
				schedulerCount = schedules.length; 
				mediaFetcher.displayProgress(++fetchingInformation);
				if ( fetchingInformation >= 5 ) {
					mediaFetcher.clearProgress();
				}
			}
		}
	}	

	private class MyLibrarianPacketHandler extends LibrarianPacketHandler {
		
		public void setProtocolHandler(LibrarianProtocol p) {

			librarian = p;
		}
		
		public void itemListPacket(LibrarianItemListPacket p) {
			String[] items = p.getItems();
			
			if (reinitLibrary) {
				String t[] = new String[items.length];
				System.arraycopy(items, 0, t, 0, items.length);
				for ( int i = 0; i < t.length; i++ ) {

					try {
						librarian.deleteItem(t[i]); 
						synchronized (progressLock) {
							libraryProgress++;
							mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
						mediaFetcher.showText(TR.get("Unable to delete message") + " " + '"' + items[i] + '"' + ": " + ex);
					}
				}
				insertingDefaults = true;
				insertDefaultMessages();
				reinitLibrary = false;
			} 
			else if ( gettingInformation ) {
				libraryCount = libraryCount + items.length; 			// do this for each library
				mediaFetcher.displayProgress(++fetchingInformation);
				if ( fetchingInformation >= 5 ) {
					mediaFetcher.clearProgress();
				}
			}
		}

		public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
			String[] items = p.getItems();
			
			if (reinitQuickPicks) {

				String t[] = new String[items.length];
				for ( int i = 0; i < items.length; i++ ) t[i] = items[i];
				for ( int i = 0; i < t.length; i++ ) {
					try {
						librarian.deleteLibraryItem("QuickPicks", t[i]); 
						synchronized (progressLock) {
							libraryProgress++;
							mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
						}
					}
					catch (IOException ex) {
						ex.printStackTrace();
						mediaFetcher.showText(TR.get("Unable to delete message") + " " + '"' + items[i] + '"' + ": " + ex);
					}
				}
				reinitQuickPicks = false;
				checkResetProgress();
			} else if ( gettingInformation ) {
				libraryCount = libraryCount + items.length; 			// do this for each library
				mediaFetcher.displayProgress(++fetchingInformation);
				if ( fetchingInformation >= 5 ) {
					mediaFetcher.clearProgress();
				}
			}
		}

		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) {
			// FIXME -- we currently make the wrong assumption that all librarian deletion packets we receive are due to the library reset operation.
			if ( reinitLibrary || reinitQuickPicks || insertingDefaults) {

				synchronized (progressLock) {
					libraryProgress++;
					mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
				}
				checkResetProgress();
			}
		}

		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) {
			if ( reinitLibrary || insertingDefaults ) {
				synchronized (progressLock) {
					libraryProgress++;
					mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
				}
				checkResetProgress();
			}
		}

		public void errorPacket(LibrarianErrorPacket p) {
			mediaFetcher.showText(p.getError());
		}
	}
	
	private class MyInfoPacketHandler extends InfoPacketHandler {
	}

	private void finish() {
		DiskLog.log("Finalizing Reset");
        reinitScheduler = false;
        reinitQuickPicks = false;
        reinitLibrary = false;
        insertingDefaults = false;
        gettingInformation = false;
        
        mediaFetcher.clearProgress();
        
        // Load default provisioning file, if it exists!
        File prov = new File("/var/lib/current_provision.stp");

        if (prov.exists()) {
        	mediaFetcher.initializeProgressDisplay(TR.get("Re-Provisioning..."), 2);

        	try {
				InformationDaemon.setConfiguration("Provisioning Status", "");
				InformationDaemon.setConfiguration("Provisioning Result", "");

				InformationDaemon.setConfiguration("Provisioning File", prov.getAbsolutePath());

				provisioningTimer = new Timer(500, this);
				provisioningTimer.start();

				mediaFetcher.displayProgress(1);
			} 
        	catch (Exception ex) {
        		mediaFetcher.clearProgress();
        		mediaFetcher.showText(TR.get("Unable to re-provision system:") + " " + ex);
			}

        } else {
        	ControlConsole.go(52);
        }
		DiskLog.log("Reset Complete");
	}
	

	 
	private void insertDefaultMessages() {
		try {
			scheduler.setDefaultSequence("_blank");
		} catch (IOException ex) {
            mediaFetcher.showText(TR.get("Unable to reinitialize default message: ") + ex);
		}
		synchronized (progressLock) {
			libraryProgress++;
			mediaFetcher.displayProgress(dataSent + libraryProgress + schedulerProgress + settingsProgress);
		}
		
		if ( SolartechVsAgile.solartech) {
        
			// For Solartech 
			SequenceBuffer buf = new SequenceBuffer("Low Battery Warning"); 
			buf.addStage(new Message(new SfmString(3, "\u0003\nCAUTION\n\n"), "", 2000), 2000, 0);
			buf.addStage(new Message(new StaticString(""), "", 2000), 2000, 0);
			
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
		
		Sequence seq = PixelTestPattern.get(ControlConsole.boardWidth, ControlConsole.boardHeight);	
		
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
		
		if (SolartechVsAgile.solartech)	{
			Schedule s;
			
			try {
				// For Solartech only!
				s = new EventSchedule(1, "BatteryVoltage", 0, 109, 2000, "Low Battery Warning");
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
