package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.PixelTestPattern;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.DisplayIntensityPacket;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.displaydriver.SignStatusPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager{

	private DisplayDriverProtocol displayDriver;
	public LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;
	private InfoProtocol infoDaemon;
	
	private final RemoteFontManager fontManager;
	
	private DefaultListModel<String> activeLibraryListModel;

	private String currentSequence = "";
	private Sequence currentMessage = null;
	
	public final UnitData unitData;
	public final String unitName;
	private BufferJPanel boardDisplayPanel = null;
	private BufferJPanel previewPanel = null;
	public int boardWidth;
	public int boardHeight;
	
	private int hardwareFrameDelay;
	
	private SequenceRenderer sequenceRenderer = null;
	private SequenceRenderer previewRenderer = null;

	
	private final ArrayList<String> quickPicks = new ArrayList<String>();
	
	
	private MonthCalendar scheduleCalendar;
	private final Vector<Schedule> timeBasedSchedules = new Vector<Schedule>();
	private final Vector<Schedule> dataBasedSchedules = new Vector<Schedule>();
	
	

	
	private JLabel sizeLabel;
	private JLabel nowPlayingLabel;
	
	private String signStatusPixelFailureText = "";
	volatile private int signStatusCode = 0;
	
	volatile private String progressLabel = null;
	volatile private int progressValue = -1;
	private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");

	

	public int rowCount = 3;
	public int modulesPerRow = 8;

	public HashMap<String, String> configurationVariables = new HashMap<>();
	
	public final SpecialEffects specialEffects = new SpecialEffects();
	private boolean resetInProgress = false;
	private int resetProgress = 0;
	private volatile boolean resetSchedules = false;
	private volatile boolean resetMessageLibrary = false;
	private volatile boolean resetQuickPicks = false;


	public ControlCenter controlCenter;


	/**
	 * This resets the following:
	 *  - Message Library
	 *  - Quick Picks
	 *  - All Schedules and Events
	 *  - Default Message
	 *  - Nested Message
	 * Things this will not reset are:
	 *  - Configuration Variables (other than message library related ones)
	 *  - Sign Type
	 *  - Font List
	 */
	public void resetMessageLibrary() {
		resetInProgress = true;
		
		int schedulerCount = timeBasedSchedules.size() + dataBasedSchedules.size();
		int libraryCount = activeLibraryListModel.size();
		
		// Expected progress steps for clearing the schedules and the message library and reinserting the defaults.
		initializeProgressDisplay(
				TR.get("Reseting Message Library and Schedules..."),
				2*schedulerCount + 5 + 2*libraryCount + 2*quickPicks.size() + 9
			);
		
		clearSchedules();
		
		clearMessageLibrary();
	}
	
	
	/**
	 * This resets the following:
	 *  - All Schedules and Events
	 *  - Default Message
	 *  - Nested Message
	 */
	public void resetSchedulesAndEvents() {
		resetInProgress = true;
		int schedulerCount = timeBasedSchedules.size() + dataBasedSchedules.size();
		initializeProgressDisplay(
				TR.get("Reseting schedules..."),
				2*schedulerCount + 5
			);
		clearSchedules();
	}
	
	
	/**
	 * This resets the following:
	 *  - Configuration Variables (these include offsets and others that need to be set)
	 *  - Font List
	 *  - Photocell Limits
	 *  - Sign Type
	 *  - Communications Secret
	 *  - Current Runtime
	 */
	public void restoreFactorySettings() {
		resetInProgress = true;
		initializeProgressDisplay (TR.get("Restoring Factory Settings..."), 14);
		clearSettings();
		clearSignType();
		clearRuntimeCounter();
	}

	
	public void masterReset() {
		resetInProgress = true;
		int schedulerCount = timeBasedSchedules.size() + dataBasedSchedules.size();
		int libraryCount = activeLibraryListModel.size();

		// Expected progress steps for clearing the schedules and the message library and reinserting the defaults,
		// plus the steps for the settings, the sign type and the runtime counter.
		initializeProgressDisplay(
			TR.get("Master Reset..."),
			2*schedulerCount + 5 + 2*libraryCount + 2*quickPicks.size() + 9 + 10 + 2 + 2);

		
		clearMessageLibrary();
		clearSchedules();
		clearSettings();
		clearSignType();
		clearRuntimeCounter();
	}
	

	private void clearRuntimeCounter() {
		try {
			infoDaemon.sendConfiguration("Current Runtime", "0");
			displayProgress(++resetProgress);
		} catch (IOException ex) {
			alert(TR.get("Unable to clear the stored sign type: ") + ex);
			resetSchedules = false;
			clearProgress();
		}
	}
	
	
	private void clearSignType() {
		try {
			infoDaemon.sendCommand("Forget Sign Parameters", 1, "");
			displayProgress(++resetProgress);
		} catch (IOException ex) {
			alert(TR.get("Unable to clear the stored sign type: ") + ex);
			resetSchedules = false;
			clearProgress();
		}
	}
	

	
	private void clearMessageLibrary() {
		resetMessageLibrary = true;
		resetQuickPicks = true;
		
		try {
			librarian.requestItemList();
			displayProgress(++resetProgress);
			librarian.requestLibraryItemList("QuickPicks");
			displayProgress(++resetProgress);
		} catch (IOException ex) {
			alert(TR.get("Unable to find library items to reset them."));
			resetMessageLibrary = false;
			resetQuickPicks = false;
			clearProgress();
		}
	}
	

	
	
	
	private void clearSchedules() {
		resetSchedules = true;
		
		try {
			scheduler.setOverrideSequence("");
			displayProgress(++resetProgress);
			scheduler.requestScheduleList();
			displayProgress(++resetProgress);
		} catch (IOException ex) {
			alert(TR.get("Unable to find schedules to reset them."));
			resetSchedules = false;
			clearProgress();
		}
	}
	
	

	private void clearSettings() {
		try {
			infoDaemon.sendCommand("Reset Configuration Variables", 1, "");
			configurationVariables.clear();
			displayProgress(++resetProgress);
		} catch (IOException ex) {
			displayProgress(++resetProgress);
			alert(TR.get("Unable to reset the configuration variables: ") + ex);
		}

		try {
			infoDaemon.sendConfiguration("Battery Voltage Offset", "0.3");
		} catch (IOException ex) {
			alert(TR.get("Unable to set the battery voltage offset:") + " " + ex);
		}
		displayProgress(++resetProgress);
		
		try {
			infoDaemon.sendConfiguration("Temperature Offset", "0");
		} catch (IOException ex) {
			alert(TR.get("Unable to set the temperature offset:") + " " + ex);
		}
		displayProgress(++resetProgress);
		
		try {
			infoDaemon.setPhotocellLimits(1500, 3750);
		} catch (IOException ex) {
			alert(TR.get("Unable to set photocell limits: ") + ex);
		}
		displayProgress(++resetProgress);
		
		// Upload the correct font list.
		if (SolartechVsAgile.solartech) {
			sendFontList("english");
		} else {
			sendFontList("agile");
		}
		
		try {
			infoDaemon.setSecret(new byte[0]);
		} catch (IOException ex) {
			alert(TR.get("Unable to set communications secret: ") + ex);
		}
		displayProgress(++resetProgress);
	}
	

	public void insertDefaultSchedules() {
		// for now, we're only inserting a low battery event for Solartech units as this is hardcoded to a battery voltage
		// for Solartech.
		try {
			if (SolartechVsAgile.solartech) {
				// Low battery warning event.
	        	Schedule s = new EventSchedule(1, "BatteryVoltage", 0, 0x6D, 2000, "Low Battery Warning");
	        	scheduler.send(s);
			}
			displayProgress(++resetProgress);
		} catch (IOException ex) {
			alert(TR.get("Unable to insert the default schedules: ") + ex);
		}
	}
	
	private void insertDefaultMessages() {
		// insert the standard default message
		try {
			scheduler.setDefaultSequence("_blank");
		} catch (IOException ex) {
			alert(TR.get("Unable to reinitialize default message: ") + ex);
		}
		displayProgress(++resetProgress);

		// insert the low battery warning message
		if (SolartechVsAgile.solartech) {
			SequenceBuffer buf = new SequenceBuffer("Low Battery Warning");
			buf.addStage(new Message(new SfmString(3, "\u0003\nCAUTION\n\n"), "", 2000),2000, 0);
			buf.addStage(new Message(new StaticString(""), "", 2000), 2000, 0);

			try {
				librarian.sendItem(buf);
			} catch (IOException ex) {
				alert(TR.get("Unable to load loaw battery warning message: ") + ex);
			}
		}
		displayProgress(++resetProgress);
		
		// insert the pixel test pattern
		try {
			librarian.sendItem(PixelTestPattern.get(boardWidth, boardHeight));
		} catch (IOException ex) {
			alert(TR.get("Unable to load pixel test pattern: ") + ex);
		}

		displayProgress(++resetProgress);
	}

	private final Object configWaitLock = new Object();
	public String waitForConfigVariable(String id) {
		int tries = 0;

		synchronized(configWaitLock) {
			while (tries<30 && !this.configurationVariables.containsKey(id)) {
				try {
					configWaitLock.wait(1000);
				} catch (Exception ex) {
					warn(ex);
				}
				tries++;
			}
			
			if (this.configurationVariables.containsKey(id)) return this.configurationVariables.get(id);
			else return "";
		}

	}

	
	
	
	
	
	// ///
	// Handles the packets coming from the display driver.
	// ///
	class MyPacketHandler extends PacketHandler {
		@Override
		public void sequencePacket(SequencePacket packet) {
			try {
				Sequence oldMessage = currentMessage;
				Sequence sequence = currentMessage = new NestedSequence(packet.getSequence());
				String seq = sequence.getTitle();
				Log.info("CMS", "%s: board is displaying: %s", unitData.id, seq);
				nowPlayingLabel.setText(TR.get("Now Displaying: ") + seq);
				
				// Don't update the sequence renderer until we have an actual status.
				if ( (signStatusCode != 0 && signStatusCode != 2 && signStatusCode != 0xFE) || sequenceRenderer == null) {
					
					if (sequenceRenderer == null) {
						Log.warn("CMS", "%s.sequencePacket: got the sequence but we don't have a sequenceRenderer. sign status code == %d", unitData.id, signStatusCode);
					} else {
						Log.info("CMS", "%s.sequencePacket: got the sequence but the sign status code is wrong for display. sign status code == %d", unitData.id, signStatusCode);
					}
				} else if ( !sequence.equals(oldMessage) ) {
					currentSequence = seq;
					
					Sequence s = sequenceRenderer.getSequence();
					if (!sequence.equals(s)) {
						// Stop rendering before swapping in the new sequence.
						sequenceRenderer.setRender(false);

						if (s != null) {
							s.dispose();
						}
						Log.info("CMS", "%s: should now be displaying: %s", unitData.id, sequence);
						sequenceRenderer.setSequence(new NestedSequence(sequence));
						sequenceRenderer.reloadSequence(new NestedSequence(sequence));
					}
					else {
						Log.info("CMS", "%s: not doing anything to the renderer since we're already displaying it.", unitData.id);
						sequenceRenderer.setRender(true);
					}
				} else {
					Log.info("CMS", "%s: Turning render on.", unitData.id);
					sequenceRenderer.setRender(true);
				}
				setSignStatusLabel();
				}
			catch (Exception e) {
				alert(TR.get("Unable to retrieve message ") + packet
				        .getSequenceName() + ": " + e.toString());
			}

		}


		@Override
		public void capabilitiesPacket(CapabilitiesPacket packet) {
			int drawTime = hardwareFrameDelay = packet.frameDelay;
			
			int sizes[] = new int[3];
			
			getPixelDisplaySizes(packet.boardWidth, packet.boardHeight, sizes, false);
			
			boardDisplayPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);
			if (sequenceRenderer == null) {
				sequenceRenderer = new SequenceRenderer(boardDisplayPanel, fontManager, drawTime, CmsUnitManagementPane.this, specialEffects, false);
				sequenceRenderer.setSequence(new BlankSequence(packet.boardWidth, packet.boardHeight));
				sequenceRenderer.start();
			}
			sequenceRenderer.setMinimumDrawDelay(drawTime);
			Log.info("CMS", "%s: Processed the capabilities packet and set up the sequence renderer.", unitData.id);
			                       
			previewPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);
			if (previewRenderer == null) {
				previewRenderer = new SequenceRenderer(previewPanel, fontManager, drawTime, CmsUnitManagementPane.this, specialEffects, false);
				previewRenderer.setSequence(new BlankSequence(packet.boardWidth, packet.boardHeight));
				previewRenderer.start();
			}
			previewRenderer.setMinimumDrawDelay(drawTime);
			
			SwingUtilities.invokeLater(new CapabilitiesPacketRunnable(packet));
			}

		final class CapabilitiesPacketRunnable implements Runnable {
		
			final CapabilitiesPacket packet;
			public CapabilitiesPacketRunnable(CapabilitiesPacket packet) {
				this.packet = packet;
			}
			
			@Override
			public void run() {
				if (progressLabel == PROGRESS_INITIATING) {
					displayProgress(++progressValue);
				}
				boardWidth = packet.boardWidth;
				boardHeight = packet.boardHeight;
				int drawTime = hardwareFrameDelay = packet.frameDelay;
				
				sizeLabel.setText(TR.get("Resolution: " + packet.boardWidth + "x" + packet.boardHeight));
				SequenceChooser.setDimensions(unitName, "panel 1", boardWidth, boardHeight);
				if (controlCenter.libraryManager != null) controlCenter.libraryManager.setDimensions(unitName, "panel 1", boardWidth, boardHeight);
				scheduleCalendar.setBoardSize(boardWidth, boardHeight);
				if (controlCenter.libraryManager != null) controlCenter.libraryManager.setUnitDrawTime(unitName, drawTime);

				// Ask what's being displayed so the info can come into play.
				try {
					displayDriver.querySequence();
				}
				catch (IOException e) {
					alert(TR.get("Unable to get currently displaying sequence: ") + e
							.toString());
				}
			}
		}
		
		@Override
		public void displayIntensityPacket(DisplayIntensityPacket packet) {
			Log.warn("CMS", "we got a display intensity packet.");
		}
		
		@Override
		public void signStatusPacket(SignStatusPacket packet) {
			if (progressLabel == PROGRESS_INITIATING) {
				displayProgress(++progressValue);
			}
			signStatusCode = packet.code();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					setSignStatusLabel();
				}
			});
		}

		@Override
		public void pixelFailureReportPacket(PixelFailureReportPacket packet) {
			PixelFailureReportPacket.Report[] reports = packet.reports;

			int module_height = boardHeight / rowCount;
			int module_width = boardWidth / modulesPerRow;

			boardDisplayPanel.setModuleDimensions(module_width, module_height);
			boardDisplayPanel.setFailedPixels(reports);

			int bad_pixel_count = reports.length;
			if (bad_pixel_count > 0) {
				int[] modules = new int[rowCount * modulesPerRow];
				Arrays.fill(modules, 0);
				for (PixelFailureReportPacket.Report r : reports) {
					int row = r.y / module_height;
					int column = r.x / module_width;
					modules[row * modulesPerRow + column]++;
				}
				int bad_module_count = 0;
				for (int m : modules)
					if (m > 0) bad_module_count++;
				signStatusPixelFailureText = " (" + bad_pixel_count + " " + TR.get("Failed Pixels on") + " " + bad_module_count + " " + TR.get("Modules") + ")";
			}
			else {
				signStatusPixelFailureText = "";
			}

			setSignStatusLabel();
		}
	}

}
