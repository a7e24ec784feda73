package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.Message;
import com.seltanex.formats.ScheduleBundle;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.info.Log;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ActionQueue;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.SequenceRequester;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager {

    private JPanel rootPane;
    private JPanel scrollPanel;
    private JPanel mousePane;
    private JComponent displayPanelContainer;
    private BufferJPanel boardDisplayPanel = null;
    private BufferJPanel previewPanel = null;
    private SequenceRenderer previewRenderer = null;
    private MonthCalendar scheduleCalendar;
    private final Vector<Schedule> timeBasedSchedules = new Vector<Schedule>();
    private final Vector<Schedule> dataBasedSchedules = new Vector<Schedule>();
    private JPanel calendarPanel;
    private CardLayout calendarLayout;
    private JLabel calendarHeading;
    private DataSourcesListModel dataSourcesListModel;

    private ScheduleEditorFrame timeBasedScheduleEditor;
    private ScheduleEditorFrame dataBasedScheduleEditor;
    private JLabel statusLabel;
    private JLabel voltageLabel;
    private JLabel photoLabel;
    private JLabel photoLimitLabel;
    private JLabel timeLabel;
    private JLabel softwareVersionLabel;
    private JLabel uptimeLabel;
    private JLabel currentRuntimeLabel;
    private JLabel lifetimeRuntimeLabel;
    private JLabel sizeLabel;
    private JLabel fpsLabel;
    private JLabel nowPlayingLabel;
    private JLabel defaultSequenceLabel;
    private JLabel runtimeLabel;
    private JLabel temperatureLabel;
    private JLabel refreshedLabel;
    private JLabel compassLabel;
    private JLabel gpsLabel;
    private TransparentLabel glassPane;
    private TransparentLabel reconnectLabel;
    private JProgressBar progressBar;
    private volatile int progressMax = -1;
    private volatile int progressValue = -1;
    private JLabel connectionStatusLabel;
    private JLabel encryptedStatusLabel;
    private JButton clearOverrideButton;

    private JList<String> activeLibraryList;
    private DefaultListModel<String> activeLibraryListModel;
    private Map<String,Sequence> activeLibrarySequences;
    private final ArrayList<String> quickPicks = new ArrayList<String>();

    private final MappedActionQueue<String> itemInsertionQueue = new MappedActionQueue<String>();
    private final MappedActionQueue<String> insertionActions = new MappedActionQueue<String>();

    public final UnitData unitData;

    public LibrarianProtocol librarian;

    private SchedulerProtocol scheduler;

    private InfoProtocol infoDaemon;

    private DisplayDriverProtocol displayDriver;

    private Timer displayRefreshTimer;

    public int boardWidth, boardHeight;

    private String defaultSequence = "";

    private final RemoteFontManager fontManager;

    private boolean resetInProgress = false;

    ActionQueue<SchedulerInformationPacket> schedulerInformationPacketQueue = new ActionQueue<SchedulerInformationPacket>();

	
    private final void createGuiComponents() {
	// On NTCIP connections, scheduling, import/export, radar, instant message and library editing
	// controls are disabled. Only viewing, default selection, blanking, deletion and status
	// refresh stay usable.
	boolean ntcip = "ntcip".equals(unitData.connectionType);
	
	// The same label serves as both the glass pane and the reconnect notice. It sits on layer 1,
	// above the root pane on layer 0 and below the mouse pane added on layer 2.
	glassPane = reconnectLabel = new TransparentLabel(TR.get("Connecting..."));
	add(glassPane, new Integer(1));

	rootPane = new JPanel();
	add(rootPane, new Integer(0));
	rootPane.setLayout(new BoxLayout(rootPane, BoxLayout.PAGE_AXIS));
	rootPane.setOpaque(true);
	


	// Create the board display panel
	displayPanelContainer = new JPanel();
	displayPanelContainer.setOpaque(false);
	displayPanelContainer.setLayout(new BoxLayout(displayPanelContainer, BoxLayout.LINE_AXIS));
	rootPane.add(displayPanelContainer);

	displayPanelContainer.add(Box.createHorizontalGlue());

	boardDisplayPanel = new BufferJPanel(12, 9);
	boardDisplayPanel.setLedColor(255,204,0);
	boardDisplayPanel.setType(unitData.mbType);
	boardDisplayPanel.setBorder(BorderFactory.createCompoundBorder(
	    BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
					       BorderFactory.createLoweredBevelBorder()),
	    BorderFactory.createLineBorder(Color.BLACK,2)));
	
	displayPanelContainer.add(boardDisplayPanel);
	displayPanelContainer.add(Box.createHorizontalGlue());

	previewPanel = new BufferJPanel(12, 9);
	previewPanel.setLedColor(0x66,0xbb,0xff);
	previewPanel.setType(unitData.mbType);
	displayPanelContainer.add(previewPanel);
	previewPanel.setBorder(BorderFactory.createCompoundBorder(
	    BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
					       BorderFactory.createLoweredBevelBorder()),
	    BorderFactory.createLineBorder(Color.BLACK,2)));
	displayPanelContainer.add(Box.createHorizontalGlue());


	JPanel bodyPanel = new JPanel();
	bodyPanel.setOpaque(false);
	bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.LINE_AXIS));
	rootPane.add(bodyPanel);

	JPanel leftColumn = new JPanel();
	leftColumn.setOpaque(false);
	leftColumn.setLayout(new BoxLayout(leftColumn, BoxLayout.PAGE_AXIS));
	
	bodyPanel.add(leftColumn);

	JPanel schedulePanel = new JPanel();
	schedulePanel.setOpaque(false);
	schedulePanel.setAlignmentX(LEFT_ALIGNMENT);
	schedulePanel.setAlignmentY(TOP_ALIGNMENT);

	leftColumn.add(schedulePanel);
	schedulePanel.setBorder(BorderFactory.createTitledBorder(ControlCenter.CMS_NAME + TR.get(" Schedule")));
	schedulePanel.setLayout(new BoxLayout(schedulePanel, BoxLayout.PAGE_AXIS));

	scheduleCalendar = new MonthCalendar(this, System.currentTimeMillis(), fontManager, scheduler, dataSourcesListModel);
	scheduleCalendar.setEnabled(!ntcip);

	// Calendar header panel with arrows.
	JPanel headerPanel = new JPanel();
	headerPanel.setOpaque(false);
	schedulePanel.add(headerPanel);
	headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.LINE_AXIS));

	JButton button = new JButton(EasyIcon.getIcon("images/left_arrow.png"));
	button.setMargin(new Insets(1,1,1,1));
	headerPanel.add(button);

	button.addActionListener( new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    // The arrows page the card layout of month calendars. Each card is keyed by its
		    // heading, as added below.
		    goToPreviousCalendar();
		}
	    });
	button.setEnabled(!ntcip);


	headerPanel.add(Box.createHorizontalGlue());
	calendarHeading = new JLabel(scheduleCalendar.getHeading());
	headerPanel.add(calendarHeading);
	headerPanel.add(Box.createHorizontalGlue());

	button = new JButton(EasyIcon.getIcon("images/right_arrow.png"));
	button.setMargin(new Insets(1,1,1,1));
	headerPanel.add(button);

	button.addActionListener( new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    goToNextCalendar();
		}
	    });
	button.setEnabled(!ntcip);


	calendarLayout = new CardLayout();
	calendarPanel = new JPanel(calendarLayout);
	schedulePanel.add(calendarPanel);
	calendarPanel.setMaximumSize(scheduleCalendar.getMaximumSize());
	calendarPanel.setAlignmentX(0.5f);
	// The card name is the calendar heading, so other cards must use their own headings to be
	// found again.
	calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
	scheduleCalendar.setAlignmentX(0.5f);

	// The calendar is not filled in here. The update is queued until a scheduler information
	// packet arrives, because the schedules are not known yet.
	schedulerInformationPacketQueue.add(new Runnable() {public void run() { setScheduleCalendar(); }});

	JPanel sbp = new JPanel();
	sbp.setOpaque(false);
	schedulePanel.add(sbp);
	sbp.setLayout(new BoxLayout(sbp, BoxLayout.LINE_AXIS));

	// "edit button"
	button = new JButton(TR.get("Schedules"));
	sbp.add(button);

	button.addActionListener( new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    if(timeBasedScheduleEditor == null) {
			// 1: time-based schedules
			timeBasedScheduleEditor = new ScheduleEditorFrame(CmsUnitManagementPane.this, TR.get("Schedules"), new TreeSet<Schedule>(timeBasedSchedules), 1);
			
			librarian.addListener(timeBasedScheduleEditor.editor.librarianPacketHandler);
			scheduler.addListener(timeBasedScheduleEditor.editor.schedulerPacketHandler);
		    }
			
		    // This runs on every click, not only when the editor is first created.
		    setEventScheduleEditor();
		    timeBasedScheduleEditor.frame.setVisible(true);
		}
	    });
	button.setEnabled(!ntcip);
	sbp.add(Box.createHorizontalGlue());
	
	// import button
	button = new JButton(TR.get("Import"));
	sbp.add(button);
	button.setEnabled(!ntcip);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JFileChooser fileChooser = new JFileChooser();
		    fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Schedule Bundles"), "stb"));
		    fileChooser.setSelectedFile(new File("schedules.stb"));
		    fileChooser.setCurrentDirectory(new File(ControlCenter.preferences.get("Schedule Bundle Directory",".")));
		    int ret = fileChooser.showOpenDialog(ControlCenter.frame);
		    if(ret == JFileChooser.APPROVE_OPTION) {
			try {
			    File file = fileChooser.getSelectedFile();

			    if(!file.exists()) {
				alert(TR.get("Unable to load file: no such file."));
				return;
			    }

			    String ext = ExtensionFilter.getExtension(file);
			    // check for the correct extension
			    if(!"stb".equals(ext)) {
				alert(TR.get("You can only import schedules from .stb files."));
				return;
			    }

			    // The stream is closed only after the bundle has parsed. A parse exception skips
			    // the close and falls through to the alert below.
			    final InputStream in = new BufferedInputStream(new FileInputStream(file));
			    final ScheduleBundle bundle = new ScheduleBundle(in);
			    in.close();
			    final Vector<Schedule> schedules = bundle.getSchedules();
			    // Check for conflicts between the new schedules and the existing ones
			    boolean conflict = false;
			    // Scanning stops at the first conflict found against either the time-based or the
			    // data-based list.
			    for(Schedule s : schedules) {
				for(Schedule cs : timeBasedSchedules) {
				    if(s.conflicts(cs)) {
					conflict = true;
					break;
				    }
				}
				if(conflict) {
				    break;
				} else {
				    for(Schedule cs : dataBasedSchedules) {
					if(s.conflicts(cs)) {
					    // The low battery warning schedule is exempt, so importing a bundle never
					    // forces the clear-or-merge choice just because that warning exists on the
					    // unit.
					    if("BatteryVoltage".equals(cs.getSourceID()) && "Low Battery Warning".equals(cs.getScheduledSequence())) {
						// The low battery warning schedule does not count as a conflict.
					    } else {
						conflict=true;
						break;
					    }
					}
				    }
				    if(conflict) {
					break;
				    }
				}
			    }


			    if(conflict) {
				// pop up choosers
				presentChoice(TR.get("There are schedules present in your system. How would you like conflicts to be handled?"), TR.get("Import non-conflicting Schedules"), TR.get("Clear Schedules then Import"),
					      new ChoiceRequester() {
						  public void chosenOK() {
						      // import non-conflicting schedules only.
						      try {
							  importSchedules(schedules);
						      } catch(IOException ex) {
							  alert(TR.get("Unable to send the schedules to the unit:") + " " + ex);
						      }
						  }

						  public void chosenCancel() {
						      // delete existing schedules before importing.
						      try {
							  // Each schedule is cancelled on the unit before the local lists are
							  // cleared. If a cancel throws, the remaining schedules are left in
							  // place and the exception is only logged, but the import is still
							  // attempted.
							  for(Schedule s : timeBasedSchedules) {
							      scheduler.cancelSchedule(s);
							  }
							  timeBasedSchedules.clear();
							  for(Schedule s : dataBasedSchedules) {
							      scheduler.cancelSchedule(s);
							  }
							  dataBasedSchedules.clear();
						      } catch(IOException ex) {warn(ex);}
						      
						      try {
							  importSchedules(schedules);
						      } catch(IOException ex) {
							  alert(TR.get("Unable to send the schedules to the unit:") + " " + ex);
						      }
						  }
					      });
			    } else {
				// no conflicts, just import all.
				importSchedules(schedules);
			    }
			} catch(IOException ex) {
			    warn(ex);
			    alert(TR.get("Unable to load messages from file: ") + ex);
			}
		    }
		}
	    });

	sbp.add(Box.createRigidArea(new Dimension(16,1)));

	// export button
	button = new JButton(TR.get("Export"));
	sbp.add(button);
	button.setEnabled(!ntcip);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JFileChooser fileChooser = new JFileChooser();
		    fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Schedule Bundles"), "stb"));
		    fileChooser.setSelectedFile(new File("schedules.stb"));
		    fileChooser.setCurrentDirectory(new File(ControlCenter.preferences.get("Schedule Bundle Directory",".")));
		    int ret = fileChooser.showSaveDialog(ControlCenter.frame);
		    if(ret == JFileChooser.APPROVE_OPTION) {
			// The chosen directory is remembered only on export. Import reads this preference but
			// never updates it.
			ControlCenter.preferences.put("Schedule Bundle Directory", fileChooser.getCurrentDirectory().getAbsolutePath());
			File f = fileChooser.getSelectedFile();
			String ext = ExtensionFilter.getExtension(f);
			// A missing or different extension gets ".stb" appended. For example, "plan.txt"
			// becomes "plan.txt.stb".
			if(!"stb".equals(ext))
			    f = new File(f.getPath() + ".stb");
			try {
			    OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
			    ScheduleBundle bundle = new ScheduleBundle();
			    // Time-based and data-based schedules go into one bundle, which is the same single
			    // list that import later reads back.
			    for(Schedule s : timeBasedSchedules) {
				bundle.add(s);
			    }
			    for(Schedule s : dataBasedSchedules) {
				bundle.add(s);
			    }
			    bundle.write(out, -1);
			    out.close();
			} catch(IOException ex) {
			    warn(ex);
			    alert(TR.get("Unable to export schedules:") + " " + ex);
			}
		    }

		}
	    });

	sbp.add(Box.createRigidArea(new Dimension(16,1)));
	sbp.add(Box.createHorizontalGlue());

	// "event button"
	button = new JButton(TR.get("Events"));
	sbp.add(button);
	button.setEnabled(!ntcip);
	button.setAlignmentX(0.5f);
	button.addActionListener( new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    if(dataBasedScheduleEditor == null) {
			// 2: data-based schedules
			dataBasedScheduleEditor = new ScheduleEditorFrame(CmsUnitManagementPane.this, TR.get("Data-based Events"), new TreeSet<Schedule>(dataBasedSchedules), 2);
			
			librarian.addListener(dataBasedScheduleEditor.editor.librarianPacketHandler);
			scheduler.addListener(dataBasedScheduleEditor.editor.schedulerPacketHandler);
		    }
			
		    setEventScheduleEditor();
		    dataBasedScheduleEditor.frame.setVisible(true);
		}
	    });



	JPanel unitPanel = new JPanel();
	unitPanel.setOpaque(false);
	unitPanel.setAlignmentX(LEFT_ALIGNMENT);
	leftColumn.add(unitPanel);
	unitPanel.setBorder(BorderFactory.createTitledBorder(ControlCenter.CMS_NAME + " Information"));
	unitPanel.setLayout(new BoxLayout(unitPanel, BoxLayout.PAGE_AXIS));


	JPanel msp =  new JPanel();
	msp.setOpaque(false);
	unitPanel.add(msp);
	msp.setLayout(new BoxLayout(msp, BoxLayout.LINE_AXIS));
	msp.setAlignmentX(LEFT_ALIGNMENT);

	JPanel labelPanel = new JPanel();
	labelPanel.setOpaque(false);
	msp.add(labelPanel);
	labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.PAGE_AXIS));
	labelPanel.setAlignmentX(LEFT_ALIGNMENT);

	JPanel statusPanel = new JPanel();
	statusPanel.setOpaque(false);
	statusPanel.setAlignmentX(LEFT_ALIGNMENT);
	
	labelPanel.add(statusPanel);
	labelPanel.add(statusPanel);
	statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.LINE_AXIS));

	statusPanel.add(statusLabel = new JLabel(TR.get("Sign Status: fetching.")));
	statusPanel.add(new JLabel("    "));
	// This button starts hidden and stays so until an override message is reported.
	clearOverrideButton = new JButton("Clear Override Message"); // not a TR string
	statusPanel.add(clearOverrideButton);
	clearOverrideButton.setVisible(false);
	clearOverrideButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    // Passing true here is the same flag the Default and Blank buttons use when the user
		    // acts directly.
		    clearOverrideMessage(true);
		}
	    });

	JPanel displayingPanel = new JPanel();
	displayingPanel.setOpaque(false);
	displayingPanel.setAlignmentX(LEFT_ALIGNMENT);
	labelPanel.add(displayingPanel);
	displayingPanel.setLayout(new BoxLayout(displayingPanel, BoxLayout.LINE_AXIS));

	displayingPanel.add(nowPlayingLabel = new JLabel(TR.get("Now Displaying: fetching.")));
	displayingPanel.add(Box.createHorizontalGlue());

	JPanel defaultMessagePanel = new JPanel();
	defaultMessagePanel.setOpaque(false);
	defaultMessagePanel.setAlignmentX(LEFT_ALIGNMENT);
	labelPanel.add(defaultMessagePanel);
	defaultMessagePanel.setLayout(new BoxLayout(defaultMessagePanel, BoxLayout.LINE_AXIS));

	defaultMessagePanel.add(defaultSequenceLabel = new JLabel(TR.get("Default Message: fetching.")));
	defaultMessagePanel.add(Box.createHorizontalGlue());

	JPanel refreshPanel = new JPanel();
	refreshPanel.setOpaque(false);
	refreshPanel.setAlignmentX(LEFT_ALIGNMENT);
	labelPanel.add(refreshPanel);
	refreshPanel.setLayout(new BoxLayout(refreshPanel, BoxLayout.LINE_AXIS));

	refreshPanel.add(refreshedLabel = new JLabel(TR.get("Last Updated: ")));
	refreshPanel.add(Box.createHorizontalGlue());


	JPanel utilButtonPanel = new JPanel();
	utilButtonPanel.setOpaque(false);
	msp.add(utilButtonPanel);
	utilButtonPanel.setLayout(new GridLayout(0,2));

	JButton blank = new JButton(TR.get("Blank the Sign Panel"));
	utilButtonPanel.add(blank);
	blank.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    setDefaultMessageAsAppropriate("_blank", true);
		    try {
			displayDriver.everythingWorkingPerfectly();
			// This restarts the refresh timer with a one-second initial delay, so the board view
			// is re-read soon after blanking instead of waiting a full period.
			displayRefreshTimer.setInitialDelay(1000);
			displayRefreshTimer.restart();
		    } catch(IOException ex) {
			alert("Unable to check display status.");
		    }
		}
	    });

	button = new JButton(TR.get("Get Radar Statistics (.csv)"));
	button.setEnabled(!ntcip);
	utilButtonPanel.add(button);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JFileChooser chooser = new JFileChooser();
		    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		    if(chooser.showSaveDialog(ControlCenter.frame) == JFileChooser.APPROVE_OPTION) {
			retrieveRadarAll(chooser.getSelectedFile());
		    }
		}
	    });

	JButton dhd = new JButton(TR.get("Download HR Radar Data (.dat)"));
	dhd.setToolTipText("Raw data for import into Stats Analyzer");
	dhd.setEnabled(!ntcip);
	utilButtonPanel.add(dhd);
	dhd.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    // The bar advances by one here. Further steps are expected to come from incoming radar
		    // packets.
		    initializeProgressDisplay(TR.get("Collecting Radar Data"), 104);
		    try {
			Log.info("CMS", "RADAR DEBUG: button pressed in the individual unit pane.");
			infoDaemon.requestRadarBinaryData();
			displayProgress(++progressValue);
		    } catch(IOException e) {
			alert(TR.get("Unable to download the radar data: ") + e);
			clearProgress();
		    }
		}
	    });

	final JButton im = new JButton(TR.get("Instant Message"));
	im.setEnabled(!ntcip);
	utilButtonPanel.add(im);
	im.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    String title = "ntcip".equals(unitData.connectionType) ? "_display" : "Instant Message";
		    SequenceBuffer s = new SequenceBuffer(title);    
		    // The new instant message starts as a single stage holding an empty static string.
		    s.addStage(new Message(new StaticString("")), 2000, 0);
		    new MessageCompositionFrame
			(CmsUnitManagementPane.this,
			 boardWidth,
			 boardHeight,
			 dataSourcesListModel,
			 fontManager,
			 new SequenceRequesterHandler(),
			 s,
			 CmsUnitManagementPane.this);
		}
		
		class SequenceRequesterHandler implements SequenceRequester {
		    public boolean handleRequestedSequence(Sequence sequence) {
			if(sequence == null) {
			    return true;
			}
			initializeProgressDisplay(TR.get("Sending Instant Message"), 5);
			displayProgress(++progressValue);
			// return true only if the send was executed correctly.
			try {
			    // The post-insert action is registered under the title before the item is sent.
			    // This ensures it is already queued when the librarian's insertion reply for that
			    // title arrives, and it then makes the message active.
			    insertionActions.add(sequence.getTitle(), new SetDisplayRunnable());
			    librarian.sendItem(sequence);
			} catch(IOException e) {
			    alert(TR.get("Unable to insert Instant Message into ") + ControlCenter.CMS_NAME + TR.get(" library: ") + e);
			    warn(e);
			    return false;
			}
			return true;
		    }

		    class SetDisplayRunnable implements Runnable {
			public void run() {
			    try {
				setDefaultMessageAsAppropriate(TR.get("Instant Message"), false);
				displayDriver.everythingWorkingPerfectly();
			    } catch(IOException e) {
				warn(e);
				alert(TR.get("Unable to set message as active message: ") + e);
			    }
			}
		    }
		}
	    });

	JButton refreshButton = new JButton(TR.get("Update System Status"));
	utilButtonPanel.add(refreshButton);
	refreshButton.addActionListener(e-> refreshCmsInformation());

	JButton disconnect = new JButton(TR.get("Disconnect & Close"));
	utilButtonPanel.add(disconnect);
	disconnect.addActionListener(e-> close());
	// The button grid is pinned to its minimum size so the BoxLayout row does not stretch it.
	utilButtonPanel.setPreferredSize(utilButtonPanel.getMinimumSize());
	utilButtonPanel.setMaximumSize(utilButtonPanel.getMinimumSize());
	scrollPanel = new JPanel();
	scrollPanel.setOpaque(false);
	scrollPanel.setLayout(new BoxLayout(scrollPanel,BoxLayout.PAGE_AXIS));
	JScrollPane usp = new JScrollPane(scrollPanel);
	usp.setBorder(BorderFactory.createLoweredBevelBorder());
	// The scroll pane forwards motion events to this pane as well as the top mouse layer.
	usp.addMouseMotionListener(this);
	usp.setAlignmentX(LEFT_ALIGNMENT);
	unitPanel.add(usp);

	scrollPanel.add(timeLabel = new JLabel(TR.get("Unit Time: fetching.")));
	if (SolartechVsAgile.solartech) {
	    scrollPanel.add(voltageLabel = new JLabel(TR.get("Battery Voltage: fetching.")));
	} else {
	    scrollPanel.add(voltageLabel = new JLabel(TR.get("Power Supply Voltage: fetching.")));
	}
	scrollPanel.add(runtimeLabel = new JLabel(TR.get("Estimated Runtime: fetching.")));
	// Clicks on the runtime and GPS labels reach this pane's mouse handlers.
	runtimeLabel.addMouseListener(this);
	scrollPanel.add(photoLabel = new JLabel(TR.get("Photocell Reading: fetching.")));
	scrollPanel.add(photoLimitLabel = new JLabel(TR.get("Photocell Limits: fetching.")));
	scrollPanel.add(temperatureLabel = new JLabel(TR.get("Temperature: fetching.")));
	scrollPanel.add(uptimeLabel = new JLabel(TR.get("Up-Time: fetching.")));
	scrollPanel.add(currentRuntimeLabel = new JLabel(TR.get("Current Run-Time: fetching.")));
	scrollPanel.add(lifetimeRuntimeLabel = new JLabel(TR.get("Lifetime Run-Time: fetching.")));
	// The refresh rate label exists only in the agility build. Elsewhere fpsLabel stays null.
	if(SolartechVsAgile.agility) {
	    scrollPanel.add(fpsLabel = new JLabel(TR.get("Refresh Rate: fetching.")));
	}
	scrollPanel.add(sizeLabel = new JLabel(TR.get("Resolution: fetching.")));
	scrollPanel.add(gpsLabel = new JLabel(TR.get("GPS Location: fetching.")));
	scrollPanel.add(compassLabel = new JLabel(TR.get("Sign Panel Heading: fetching.")));
	scrollPanel.add(softwareVersionLabel = new JLabel(TR.get("Software Version: fetching.")));
	gpsLabel.addMouseListener(this);

	labelPanel.add(Box.createHorizontalGlue());

	JPanel libraryPanel = new JPanel();
	libraryPanel.setOpaque(false);
	bodyPanel.add(libraryPanel);
	libraryPanel.setBorder(BorderFactory.createTitledBorder(ControlCenter.CMS_NAME + " Library"));
	libraryPanel.setLayout(new BoxLayout(libraryPanel,BoxLayout.PAGE_AXIS));
	JPanel toolbar = new JPanel();
	toolbar.setOpaque(false);
	libraryPanel.add(toolbar);
	toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
	
	
	button = new JButton(TR.get("Default"), EasyIcon.getIcon("/images/button_make_default_sequence.png"));
	button.setVerticalTextPosition(AbstractButton.BOTTOM);
	button.setHorizontalTextPosition(SwingConstants.CENTER);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    try {
			Object selectedValue = activeLibraryList.getSelectedValue();
			if (selectedValue!=null) {
			    setDefaultMessageAsAppropriate(selectedValue.toString(), true);
			}
			else {
			    alert(TR.get("You must select a message before it can be made the default message."));
			}
		    }
		    catch (Exception ex) {
			alert(TR.get("Cannot set the default message: ") + ex.toString());
		    }
		}
	    });
	toolbar.add(button);
	button.setToolTipText(TR.get("Make the selected message the default message"));
	
	button = new JButton(TR.get("New"), EasyIcon.getIcon("images/button_add_new_sequence.png"));
	if ("ntcip".equals(unitData.connectionType))
	    button.setEnabled(false);
	button.setVerticalTextPosition(AbstractButton.BOTTOM);
	button.setHorizontalTextPosition(SwingConstants.CENTER);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    getNewSequence(TR.get("Create Message"), new SequenceRequesterHandler());
		}
		
		class SequenceRequesterHandler implements SequenceRequester {
		    public boolean handleRequestedSequence(Sequence sequence) {
			if(sequence == null) {
			    return true;
			}
			if(sequence instanceof SequenceBuffer) {
			    String seqTitle = sequence.getTitle();
			    String newName = seqTitle;
			    // The prompt repeats while the title clashes with an existing library entry.
			    // Entering the same name again keeps it and overwrites; any other input is checked
			    // again.
			    while(activeLibraryListModel.contains(newName)) {
				String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this, TR.get("The message")+" \""+newName+"\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:")
													, newName);
				if(newName.equals(input)) {
				    break;
				} else {
				    newName = input;
				}
			    }
			    ((SequenceBuffer)sequence).setTitle(newName);
			}
			
			try {
			    // Four progress steps are allotted, but only one is advanced here. The rest are
			    // left to the replies that follow the send.
			    initializeProgressDisplay("Sending \"" + sequence.getTitle() + "\"", 4);
			    setGuiBusy(true);
			    librarian.sendItem(sequence);
			    displayProgress(++progressValue);
			    displayDriver.everythingWorkingPerfectly();
			}
			catch (IOException e) {
			    warn(e);
			    alert(TR.get("Unable to insert message into ")+ControlCenter.CMS_NAME+TR.get(" library: ") + e.toString());
			    return false;
			}
			return true;
		    }
		}
		
	    });
	toolbar.add(button);
	button.setToolTipText(TR.get("Put a new message in the library"));
	
	button = new JButton(TR.get("New Default"), EasyIcon.getIcon("images/button_add_new_default_sequence.png"));
	if ("ntcip".equals(unitData.connectionType))
	    button.setEnabled(false);
	button.setVerticalTextPosition(AbstractButton.BOTTOM);
	button.setHorizontalTextPosition(SwingConstants.CENTER);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    new MessageCompositionFrame
			(CmsUnitManagementPane.this,
			 boardWidth,
			 boardHeight,
			 dataSourcesListModel,
			 fontManager,
			 new SequenceRequesterHandler(),
			 CmsUnitManagementPane.this);
		}
		
		class SequenceRequesterHandler implements SequenceRequester {
		    public boolean handleRequestedSequence(Sequence sequence) {
			if(sequence == null) {
			    return true;
			}
			if(sequence instanceof SequenceBuffer) {
			    String seqTitle = sequence.getTitle();
			    String newName = seqTitle;
			    while(activeLibraryListModel.contains(newName)) {
				String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this, TR.get("The message")+" \""+newName+"\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"), newName);
				if(newName.equals(input)) {
				    break;
				} else {
				    newName = input;
				}
			    }
			    ((SequenceBuffer)sequence).setTitle(newName);
			}

			initializeProgressDisplay("Sending \"" + sequence.getTitle() + "\"", 5);
			displayProgress(++progressValue);

			// return true only if the send was executed correctly.
			try {
			    // The action is queued before sending, for the same reason. When the unit confirms
			    // insertion of this title, that title becomes the default message.
			    insertionActions.add(sequence.getTitle(), new SetDisplayRunnable(sequence.getTitle()));
			    librarian.sendItem(sequence);
			    displayDriver.everythingWorkingPerfectly();
			}
			catch (IOException e) {
			    warn(e);
			    alert(TR.get("Unable to insert message into ")+ControlCenter.CMS_NAME+TR.get(" library: ") + e);
			    return false;
			}
			return true;
		    }

		    class SetDisplayRunnable implements Runnable {
			String title;

			public SetDisplayRunnable(String title) {
			    this.title = title;
			}

			public void run() {
			    try {
				setDefaultMessageAsAppropriate(title, false);
				displayDriver.everythingWorkingPerfectly();
			    } catch(IOException e) {
				warn(e);
				alert(TR.get("Unable to set message as active message: ") + e);
			    }
			}
		    }
		}
	    });
	toolbar.add(button);
	button.setToolTipText(TR.get("Put a new message in the library and make it the default"));
	
	button = new JButton(TR.get("Edit"), EasyIcon.getIcon("images/button_edit.png"));
	if ("ntcip".equals(unitData.connectionType))
	    button.setEnabled(false);
	button.setVerticalTextPosition(AbstractButton.BOTTOM);
	button.setHorizontalTextPosition(SwingConstants.CENTER);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    try {
			Object selectedValue = activeLibraryList.getSelectedValue();
			if (selectedValue!=null) {
			    String title = selectedValue.toString();
			    
			    initializeProgressDisplay("Fetching \"" + title + "\"", 2);

			    // The editor is queued under the title before the request goes out, so the reply
			    // for that title finds it. It runs when the item is inserted into the local
			    // sequence map.
			    itemInsertionQueue.add(title, new SequenceEditor(title));
			    librarian.requestItem(title);
			    displayProgress(++progressValue);
			}
			else {
			    alert(TR.get("You must select a message before you can edit it."));
			}
		    }
		    catch (Exception ex) { warn(ex); alert(TR.get("Cannot edit message: ")+ex); }
		}
		
		class SequenceEditor implements Runnable {
		    String seqTitle;
		    
		    public SequenceEditor(String title) {
			seqTitle = title;
		    }
		    
		    @SuppressWarnings("deprecation")
			public void run() {
			displayProgress(++progressValue);
			// This runs only after the requested sequence has arrived, so the map lookup is
			// expected to find the fetched sequence.
			getSequence(TR.get("Edit Message"), new SequenceRequesterHandler(seqTitle), activeLibrarySequences.get(seqTitle));
		    } // end of run
		}
		
		class SequenceRequesterHandler implements SequenceRequester {
		    String seqTitle;
		    
		    public SequenceRequesterHandler(String title) {
			seqTitle = title;
		    }
		    
		    public boolean handleRequestedSequence(Sequence sequence) {
			if(sequence == null) {
			    return true;
			}
			String title = sequence.getTitle();
			
			// Non-buffer sequences cannot be retitled, so they are sent under their current title
			// without a check.
			if(seqTitle.equals(title) || (!(sequence instanceof SequenceBuffer))) {
			    // no problem, good.
			} else {
			    String newName = title;
			    // When editing, keeping the message's own original title is never treated as a
			    // clash, because only a rename onto another existing title prompts.
			    while(!seqTitle.equals(newName) && activeLibraryListModel.contains(newName)) {
				String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this, TR.get("The message")+" \""+newName+"\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:")
													, newName);
				if(newName.equals(input)) {
				    break;
				} else {
				    newName = input;
				}
			    }
			    ((SequenceBuffer)sequence).setTitle(newName);
			}
			
			try {
			    initializeProgressDisplay("Sending \"" + title + "\"", 3);
			    librarian.sendItem(sequence);
			    displayProgress(++progressValue);
			    displayDriver.everythingWorkingPerfectly();
			    displayProgress(++progressValue);
			}
			catch (IOException e) {
			    warn(e);
			    alert(TR.get("Unable to insert message into ")+ControlCenter.CMS_NAME+TR.get(" library: ") + e.toString());
			    clearProgress();
			    return false;
			}
			return true;
		    }
		}
	    });
	toolbar.add(button);
	button.setToolTipText(TR.get("Edit the selected message."));
	
	button = new JButton(TR.get("Delete"), EasyIcon.getIcon("images/button_delete.png"));
	button.setVerticalTextPosition(AbstractButton.BOTTOM);
	button.setHorizontalTextPosition(SwingConstants.CENTER);
	button.addActionListener( new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    Object selectedValue = activeLibraryList.getSelectedValue();
		    if(selectedValue == null) {
			alert(TR.get("You must select a message in order to delete it."));
			return;
		    }
		    String title = selectedValue.toString();

		    // Refuse to delete the default message.
		    if(defaultSequence.equals(selectedValue)) {
			alert(TR.get("You may not delete the default message."));
			return;
		    }

		    // Refuse to delete a message in the Quick Picks list.
		    if(quickPicks.contains(selectedValue)) {
			alert(TR.get("The message you want to delete is in the Quick Picks library. Please remove it from Quick Picks before deleting it."));
			return;
		    }


		    // Check to see if the message is in any schedule.
		    // If it is, refuse to delete it until the schedule is removed.
		    boolean inASchedule = false;
		    // Both lists are scanned fully. Any schedule that names this title blocks the
		    // deletion.
		    for(Schedule s : timeBasedSchedules) {
			if(title.equals(s.getScheduledSequence()))
			    inASchedule = true;
		    }
		    for(Schedule s : dataBasedSchedules) {
			if(title.equals(s.getScheduledSequence()))
			    inASchedule = true;
		    }
		    if(inASchedule) {
			alert(TR.get("The message \"") + title + TR.get("\" is in a schedule. Please delete the schedule before deleting this message."));
			return;
		    }

		    // Are you SURE you want to do it?
		    if(JOptionPane.showOptionDialog(CmsUnitManagementPane.this,
						    TR.get("Are you sure that you want to delete the selected message?"),
						    TR.get("Choose"), JOptionPane.YES_NO_OPTION, 
						    JOptionPane.QUESTION_MESSAGE, null, 
						    new String[]{TR.get("Cancel"), TR.get("Delete")}, null) == JOptionPane.YES_OPTION) {
			return;
		    }

		    try {
			setGuiBusy(true);
			initializeProgressDisplay(TR.get("Deleting") + " \"" + title + "\"", 2);
			displayProgress(++progressValue);
			// Preview rendering is stopped and the board cleared before the delete request. This
			// keeps the preview from drawing a message that is being removed.
			previewRenderer.setRender(false);
			previewPanel.clearBoard();
		
			librarian.deleteItem(title);
		    }
		    catch (IOException ex) {
			// A failed delete is only logged. The busy state and progress set above are not reset
			// here.
			warn(ex);
		    }
		}
	    });
	toolbar.add(button);
	button.setToolTipText(TR.get("Delete the selected message."));
	
	activeLibraryListModel = new DefaultListModel<String>();
	
	activeLibraryList = new JList<String>(activeLibraryListModel);
	activeLibraryList.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
		    if (!e.getValueIsAdjusting()) {
			try {
			    Object item = activeLibraryList.getSelectedValue();
			    // Selection changes made while the list is being rebuilt are ignored, so a reset
			    // does not trigger a fetch for each entry.
			    if (item!=null && !resetInProgress) {
				setGuiBusy(true);
				String title = item.toString();
				// A value of -1 means no operation is tracking progress. If one already is, such
				// as an edit fetch, this fetch adds a step to that bar instead of starting a new
				// one.
				if(progressMax == -1) {
				    initializeProgressDisplay(TR.get("Fetching ") + title, 2);
				}
				librarian.requestItem(title);
				displayProgress(++progressValue);
			    }
			}
			catch (IOException ex) {
			    alert(TR.get("Error fetching message: ") + ex);
			    clearProgress();
			    warn(ex);
			}
		    }
		}
	    });
	// Single selection matches the handlers above, which act only on getSelectedValue.
	activeLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	JScrollPane sp = new JScrollPane(activeLibraryList);
	libraryPanel.add(sp);

	JPanel statusBar = new JPanel();
	rootPane.add(statusBar);
	statusBar.setLayout(new BoxLayout(statusBar, BoxLayout.LINE_AXIS));

	progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
	statusBar.add(progressBar);
	progressBar.setAlignmentY(0);
	progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
	progressBar.setBorderPainted(true);
	progressBar.setIndeterminate(false);
	progressBar.setStringPainted(false);

	encryptedStatusLabel = new JLabel(EasyIcon.getIcon("images/icon_locked.png"));
	encryptedStatusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
	encryptedStatusLabel.setAlignmentY(0);
	encryptedStatusLabel.setVisible(false);
	statusBar.add(encryptedStatusLabel);

	// This text is shown until the connection is measured. It is not passed through TR.
	connectionStatusLabel = new JLabel("Benchmarking...");
	statusBar.add(connectionStatusLabel);
	connectionStatusLabel.setAlignmentY(0);
	connectionStatusLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(2,4,2,4)));


	// Transparent top layer that receives the mouse events.
	mousePane = new JPanel();
	// Layer 2 places this above both the root pane and the glass pane.
	add(mousePane, new Integer(2));
	mousePane.setLayout(new BoxLayout(mousePane, BoxLayout.PAGE_AXIS));
	// The background is fully transparent, with alpha 0, and the panel is non-opaque. This lets
	// the top layer catch mouse events without hiding the layers beneath it.
	mousePane.setBackground(new Color(0,255,0,0));
	mousePane.setOpaque(false);
	mousePane.addMouseMotionListener(this);
	mousePane.addMouseListener(this);

    }

}
