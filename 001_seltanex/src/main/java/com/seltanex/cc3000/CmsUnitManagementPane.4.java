package com.seltanex.cc3000;

import com.seltanex.commandcenter.CmsUnitManager;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.ScheduleBundle;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.LocalDisplayFontManager;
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
import java.awt.Component;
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
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager {

	private JPanel rootPane;
	private JPanel mousePane;
	private JPanel scrollPanel;
	private TransparentLabel glassPane;

	private DisplayDriverProtocol displayDriver;
	public LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;

	private LocalDisplayFontManager fontManager;

	// The container for the preview and command sign panels.
	private JComponent displayPanelContainer;

	// The list of sequences in the library
	private JList activeLibraryList;
	private DefaultListModel activeLibraryListModel;
	private BufferJPanel boardDisplayPanel = null;
	private BufferJPanel previewPanel = null;
	private SequenceRenderer previewRenderer = null;

	// Caches
	private Map<String, Sequence> activeLibrarySequences;

	private final ArrayList<String> quickPicks = new ArrayList<>();
	
	// The scheduling panel
	private MonthCalendar scheduleCalendar;
	private final Vector<Schedule> timeBasedSchedules = new Vector<>();
	private final Vector<Schedule> dataBasedSchedules = new Vector<>();
	
	private JPanel calendarPanel;
	private CardLayout calendarLayout;
	private JLabel calendarHeading;
	
	private DataSourcesListModel dataSourcesListModel;

	private ScheduleEditorFrame timeBasedScheduleEditor;
	private ScheduleEditorFrame dataBasedScheduleEditor;

	// Labels that get dynamically updated as needed.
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

	private TransparentLabel reconnectLabel;
	private JProgressBar progressBar;
	private JLabel connectionStatusLabel;
	private JLabel encryptedStatusLabel;
	private JButton clearOverrideButton;


	private Timer displayRefreshTimer;

	// Values that control what the progress bar displays.
	private volatile int progressMax = -1;
	private volatile int progressValue = -1;
	
	// Actions to be performed when items arrive from or are inserted into the library
	private final MappedActionQueue<String> itemInsertionQueue = new MappedActionQueue<>();
	private final MappedActionQueue<String> insertionActions = new MappedActionQueue<>();

	public int boardWidth;
	public int boardHeight;

	private String defaultSequence = "";
	private boolean resetInProgress = false;

	ActionQueue<SchedulerInformationPacket> schedulerInformationPacketQueue = new ActionQueue<SchedulerInformationPacket>();

	private final void createGuiComponents() {

		reconnectLabel = new TransparentLabel(TR.get("Connecting..."));
		glassPane = reconnectLabel;
        // The layers are ordered 0 for the main content, 1 for the "Connecting..." overlay, and 2
        // for the transparent mouse pane above both.
        add(glassPane, new Integer(1));

		rootPane = new JPanel();

        add(rootPane, new Integer(0));

		rootPane.setLayout(new BoxLayout( rootPane, BoxLayout.PAGE_AXIS ));
		rootPane.setOpaque( true );

		
		// PREVIEW PANEL(s)

		{
			displayPanelContainer = new JPanel();
			displayPanelContainer.setOpaque( false );
			displayPanelContainer.setLayout( new BoxLayout( displayPanelContainer, BoxLayout.LINE_AXIS ) );
			rootPane.add( displayPanelContainer );

			displayPanelContainer.add( Box.createHorizontalGlue() );

			// Both panels are made with the same 12 by 9 arguments. The live board uses amber LEDs
			// and the preview uses blue, so they are easy to tell apart.
			boardDisplayPanel = new BufferJPanel( 12, 9 );
		    boardDisplayPanel.setLedColor(255,204,0);
		    boardDisplayPanel.setBorder( BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),BorderFactory.createLoweredBevelBorder()),
					                                                           BorderFactory.createLineBorder(Color.BLACK,2)) );
			displayPanelContainer.add( boardDisplayPanel );

			displayPanelContainer.add( Box.createHorizontalGlue() );
	                                             
		    previewPanel = new BufferJPanel( 12, 9 );
		    previewPanel.setLedColor(0x66,0xBB,0xFF);
			displayPanelContainer.add( previewPanel );
			previewPanel.setBorder( BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),BorderFactory.createLoweredBevelBorder()),
		                                                                  BorderFactory.createLineBorder(Color.BLACK,2)) );

			displayPanelContainer.add( Box.createHorizontalGlue() );
		}

		JPanel bodyPanel = new JPanel(); // Holds calendar and options pane
		bodyPanel.setOpaque( false );
		bodyPanel.setLayout( new BoxLayout( bodyPanel, BoxLayout.LINE_AXIS ) );
		rootPane.add( bodyPanel );

		JPanel leftColumn = new JPanel();
		leftColumn.setOpaque( false );
		leftColumn.setLayout( new BoxLayout( leftColumn, BoxLayout.PAGE_AXIS ) );
		bodyPanel.add( leftColumn );
		// SCHEDULE CALENDAR PANEL
		{
			JPanel schedulePanel = new JPanel();
			schedulePanel.setOpaque( false );
			schedulePanel.setAlignmentX( Component.LEFT_ALIGNMENT );
			schedulePanel.setAlignmentY( Component.TOP_ALIGNMENT );
			leftColumn.add( schedulePanel );
			schedulePanel.setBorder(BorderFactory.createTitledBorder( ControlCenter.CMS_NAME + TR.get(" Schedule")));
			schedulePanel.setLayout( new BoxLayout( schedulePanel, BoxLayout.PAGE_AXIS ) );
	
			// fontManager, scheduler and dataSourcesListModel are read at this point, so they must
			// be set before this method runs. Otherwise the calendar holds their values as they
			// were at construction.
			scheduleCalendar = new MonthCalendar( this, System.currentTimeMillis(), fontManager, scheduler, dataSourcesListModel );
	
	
			{
				JPanel headerPanel = new JPanel();
				headerPanel.setOpaque( false );
				schedulePanel.add( headerPanel );
				headerPanel.setLayout( new BoxLayout( headerPanel, BoxLayout.LINE_AXIS ) );
	
				JButton button = new JButton( EasyIcon.getIcon( "images/left_arrow.png" ) );
				button.setMargin( new Insets(1,1,1,1) );
				headerPanel.add(button);
				button.addActionListener( new ActionListener(){
					public void actionPerformed( ActionEvent ev ) {
						goToPreviousCalendar();
					}
				});
				headerPanel.add(Box.createHorizontalGlue());
	
				calendarHeading = new JLabel( scheduleCalendar.getHeading() );
				headerPanel.add( calendarHeading );
	
				headerPanel.add(Box.createHorizontalGlue());
	
				button = new JButton( EasyIcon.getIcon( "images/right_arrow.png" ) );
				button.setMargin( new Insets(1,1,1,1) );
				headerPanel.add(button);
				button.addActionListener( new ActionListener(){
					public void actionPerformed( ActionEvent ev ) {
						goToNextCalendar();
					}
				});
			}
	
			calendarLayout = new CardLayout();
			calendarPanel = new JPanel( calendarLayout );
			schedulePanel.add( calendarPanel );
			calendarPanel.setMaximumSize( scheduleCalendar.getMaximumSize() );
			calendarPanel.setAlignmentX( 0.5f );
			calendarPanel.add( scheduleCalendar, scheduleCalendar.getHeading() );
			scheduleCalendar.setAlignmentX( 0.5f );
			
			// This is queued to run on a scheduler information packet, so the calendar is rebuilt
			// from the unit's data rather than only the local clock.
			schedulerInformationPacketQueue.add( new Runnable(){public void run(){ setScheduleCalendar(); }});
			
			
			JPanel sbp = new JPanel();
			sbp.setOpaque( false );
			schedulePanel.add(sbp);
			sbp.setLayout( new BoxLayout(sbp, BoxLayout.LINE_AXIS));
			
			JButton button = new JButton(TR.get("Schedules"));
			sbp.add( button );
			button.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent ev )
			{
				// The editor is created once, on the first click, and reused after that. Its
				// librarian and scheduler listeners are registered only at that time.
				if (timeBasedScheduleEditor == null) {
					timeBasedScheduleEditor = new ScheduleEditorFrame(CmsUnitManagementPane.this, TR.get("Schedules"), new TreeSet<Schedule>(timeBasedSchedules), 1);
					librarian.addListener(timeBasedScheduleEditor.editor.librarianPacketHandler);
					scheduler.addListener(timeBasedScheduleEditor.editor.schedulerPacketHandler);
				}
				setEventScheduleEditor();
				timeBasedScheduleEditor.frame.setVisible(true);
			}});
			 
			sbp.add(Box.createHorizontalGlue());
			
			button = new JButton(TR.get("Import"));
			sbp.add(button);
			button.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent ev )
				{
					try
					{
						JFileChooser fileChooser = new JFileChooser();
						fileChooser.setFileFilter( new ExtensionFilter( TR.get("SolarTech Schedule Bundles"), "stb" ) );
						fileChooser.setSelectedFile( new File( "schedules.stb" ) );
						fileChooser.setCurrentDirectory( new File(ControlCenter.preferences.get( "Schedule Bundle Directory", "." )) );
	
						int ret = fileChooser.showOpenDialog(ControlCenter.frame);
						if( ret == JFileChooser.APPROVE_OPTION )
						{
							File file = fileChooser.getSelectedFile();
							if( !file.exists() )
							{
								alert( TR.get("Unable to load file: no such file.") );
								return;
							}
							String ext = ExtensionFilter.getExtension( file );
							if( !"stb".equals(ext) )
							{
								alert( TR.get("You can only import schedules from .stb files.") );
								return;
							}
			
							InputStream in = new BufferedInputStream(new FileInputStream(file));
							ScheduleBundle bundle = new ScheduleBundle(in);
							// If the bundle fails to parse, the exception skips this close and
							// goes to the outer handler, so the stream is left open.
							in.close();
							final Vector<Schedule> schedules = bundle.getSchedules();
							
							// A single conflict between any imported schedule and any existing
							// time-based or data-based schedule is enough to ask the user how to
							// handle it. Both loops stop at the first one found.
							boolean conflict = false;
							for(Schedule s: schedules)
							{
								for(Schedule cs: timeBasedSchedules)
								{
									if(s.conflicts(cs))
									{
										conflict = true;
										break;
									}
								}
								if(conflict)
									break;
								
								for(Schedule cs: dataBasedSchedules)
								{
									if(s.conflicts(cs))
									{
										// The low battery warning event does not count as a conflict.
										if("BatteryVoltage".equals(cs.getSourceID()) && "Low Battery Warning".equals(cs.getScheduledSequence()))
											continue;

										conflict = true;
										break;
									}
								}
								if(conflict)
									break;
							}
							
							if(conflict)
							{
								// OK imports the bundle into the existing schedules. Cancel first
								// cancels and clears every existing schedule on the unit, then
								// imports.
								presentChoice(TR.get("There are schedules present in your system. How would you like conflicts to be handled?"), TR.get("Import non-conflicting Schedules"), TR.get("Clear Schedules then Import"), new ChoiceRequester(){
									@Override
									public void chosenOK()
									{
										try
										{
											importSchedules(schedules);
										}
										catch( IOException ex )
										{
											alert( TR.get("Unable to send the schedules to the unit:")+" "+ex );
										}
									}
	
									@Override
									public void chosenCancel()
									{
										try
										{
											// If cancelling fails partway, the exception is only
											// printed and the import below still runs. In that
											// case the local lists may not have been cleared.
											for(Schedule s: timeBasedSchedules)
												scheduler.cancelSchedule(s);
											timeBasedSchedules.clear();

											for(Schedule s: dataBasedSchedules)
												scheduler.cancelSchedule(s);
											dataBasedSchedules.clear();
										}
										catch( IOException ex )
										{
											ex.printStackTrace();
										}
										
										try
										{
											importSchedules(schedules);
										}
										catch( IOException ex )
										{
											alert( TR.get("Unable to send the schedules to the unit:")+" "+ex );
										}
									}
								});
							}
							else
							{
								importSchedules(schedules);
							}
						}
					}
					catch( IOException ex )
					{
						ex.printStackTrace();
						alert( TR.get("Unable to load messages from file: ")+ex );
					}
				}
			} );
			
			sbp.add(Box.createRigidArea( new Dimension(16,1) ));
			button = new JButton(TR.get("Export"));
			sbp.add(button);
			button.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent ev )
				{
					JFileChooser fileChooser = new JFileChooser();
					fileChooser.setFileFilter( new ExtensionFilter( TR.get("SolarTech Schedule Bundles"), "stb" ) );
					fileChooser.setSelectedFile( new File( "schedules.stb" ) );
					fileChooser.setCurrentDirectory( new File(ControlCenter.preferences.get( "Schedule Bundle Directory", "." )) );
	
					int ret = fileChooser.showSaveDialog(ControlCenter.frame);
					if( ret == JFileChooser.APPROVE_OPTION )
					{
						ControlCenter.preferences.put( "Schedule Bundle Directory",
						                               fileChooser.getCurrentDirectory().getAbsolutePath() );
						File f = fileChooser.getSelectedFile();
	
						String ext = ExtensionFilter.getExtension( f );
						// A selected file without the .stb extension has it added, so "foo" is
						// saved as "foo.stb".
						if( !"stb".equals(ext) )
							f = new File( f.getPath() + ".stb" );
						try
						{
							OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
	
							ScheduleBundle bundle = new ScheduleBundle();
							for(Schedule s: timeBasedSchedules)
								bundle.add(s);
							for(Schedule s: dataBasedSchedules)
								bundle.add(s);
							// Time-based schedules are written first, then data-based schedules,
							// into one bundle.
							bundle.write(out, -1);
							out.close();
						}
						catch( IOException ex )
						{
							ex.printStackTrace();
							alert( TR.get("Unable to export schedules:")+" "+ex );
						}
					}
				}
			} );
			
			sbp.add(Box.createRigidArea( new Dimension(16,1) ));
			 
			sbp.add(Box.createHorizontalGlue());
			 
			button = new JButton(TR.get("Events"));
			sbp.add(button);
			button.setAlignmentX(0.5f);
			button.addActionListener( new ActionListener(){
				public void actionPerformed( ActionEvent ev )
				{
					if (dataBasedScheduleEditor == null) {
						dataBasedScheduleEditor = new ScheduleEditorFrame(CmsUnitManagementPane.this, TR.get("Data-based Events"), new TreeSet<Schedule>(dataBasedSchedules), 2);
						librarian.addListener(dataBasedScheduleEditor.editor.librarianPacketHandler);
						scheduler.addListener(dataBasedScheduleEditor.editor.schedulerPacketHandler);
					}
					setEventScheduleEditor();
					dataBasedScheduleEditor.frame.setVisible(true);
				}
			});
		}

		// UNIT MANAGEMENT CONTROL PANEL
		{
			JPanel unitPanel = new JPanel();
			unitPanel.setOpaque( false );
			unitPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
			leftColumn.add( unitPanel );
			unitPanel.setBorder(BorderFactory.createTitledBorder( ControlCenter.CMS_NAME + " Information"));
			unitPanel.setLayout( new BoxLayout( unitPanel, BoxLayout.PAGE_AXIS ) );

			JPanel labelPanel;
			{
				JPanel msp = new JPanel();
				msp.setOpaque( false );
				unitPanel.add( msp );
				msp.setLayout( new BoxLayout( msp, BoxLayout.LINE_AXIS ) );
				msp.setAlignmentX( Component.LEFT_ALIGNMENT );

				{
					labelPanel = new JPanel();
					labelPanel.setOpaque( false );
					msp.add( labelPanel );
					labelPanel.setLayout( new BoxLayout( labelPanel, BoxLayout.PAGE_AXIS ) );
					labelPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
					
					
					{
						JPanel statusPanel = new JPanel();
						statusPanel.setOpaque( false );
						statusPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
						
						labelPanel.add( statusPanel );

						// statusPanel is added twice to the same parent. Swing removes a component
						// from its old parent before adding it again, so it ends up in the panel
						// only once.
						labelPanel.add( statusPanel );
						statusPanel.setLayout( new BoxLayout(statusPanel, BoxLayout.LINE_AXIS) );
						statusPanel.add( statusLabel = new JLabel(TR.get("Sign Status: fetching.")) );
						statusPanel.add( new JLabel("    ") );
						
						clearOverrideButton = new JButton("Clear Override Message");
						statusPanel.add( clearOverrideButton );
						clearOverrideButton.setVisible(false);
                        clearOverrideButton.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent ev ){
                        	clearOverrideMessage(true);
						}});
					}

					{
						JPanel displayingPanel = new JPanel();
						displayingPanel.setOpaque( false );
						displayingPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
						
						labelPanel.add( displayingPanel );
						displayingPanel.setLayout( new BoxLayout(displayingPanel, BoxLayout.LINE_AXIS) );
						displayingPanel.add( nowPlayingLabel = new JLabel(TR.get("Now Displaying: fetching.")) );
						displayingPanel.add( Box.createHorizontalGlue() );
					}
					
					{
						JPanel defaultMessagePanel = new JPanel();
						defaultMessagePanel.setOpaque( false );
						defaultMessagePanel.setAlignmentX( Component.LEFT_ALIGNMENT );
						
						labelPanel.add( defaultMessagePanel );
						defaultMessagePanel.setLayout( new BoxLayout(defaultMessagePanel, BoxLayout.LINE_AXIS) );
						defaultMessagePanel.add( defaultSequenceLabel = new JLabel( TR.get("Default Message: fetching.") ) );
						defaultMessagePanel.add( Box.createHorizontalGlue() );
					}

					{
						JPanel refreshPanel = new JPanel();
						refreshPanel.setOpaque( false );
						refreshPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
						
						labelPanel.add( refreshPanel );
						refreshPanel.setLayout( new BoxLayout(refreshPanel, BoxLayout.LINE_AXIS) );
						refreshPanel.add( refreshedLabel = new JLabel(TR.get("Last Updated: ")) );
						refreshPanel.add( Box.createHorizontalGlue() );
					}

					
				} // end label panel

				{
					JPanel utilButtonPanel = new JPanel();
					utilButtonPanel.setOpaque( false );
					msp.add( utilButtonPanel );
					utilButtonPanel.setLayout( new GridLayout(0, 2) );
					
					
					JButton blank = new JButton(TR.get("Blank the Sign Panel"));
					utilButtonPanel.add(blank);
					blank.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							setDefaultMessageAsAppropriate("_blank", true);
							try
							{
								// Re-check the display status after blanking.
								displayDriver.everythingWorkingPerfectly();
								// The status refresh is moved forward to 1 second after blanking,
								// so the result of the check appears soon after.
								displayRefreshTimer.setInitialDelay(1000);
								displayRefreshTimer.restart();
							}
							catch( IOException ex )
							{
								alert( "Unable to check display status.");
							}
						}
					});
					
					JButton rs = new JButton(TR.get("Get Radar Statistics"));
					utilButtonPanel.add( rs );
					rs.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							JFileChooser chooser = new JFileChooser();
							chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
							if (chooser.showSaveDialog(ControlCenter.frame) == JFileChooser.APPROVE_OPTION) {
								retrieveRadarAll(chooser.getSelectedFile());
							}
						}
					});

					JButton im = new JButton(TR.get("Instant Message"));
					utilButtonPanel.add( im );
					im.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
						   new MessageCompositionFrame( CmsUnitManagementPane.this,
													                  boardWidth,
													                  boardHeight,
													                  dataSourcesListModel,
														            fontManager,
														            new SequenceRequesterHandler(),
														            new SequenceBuffer("Instant Message"),
														            CmsUnitManagementPane.this);
						}

						class SequenceRequesterHandler implements SequenceRequester {
							@Override
							public boolean handleRequestedSequence( Sequence s ) {
								if ( s == null ) return true;

								// Total progress is 5 steps. The first is counted right away, and
								// the rest are counted as the send and the unit's replies come in.
								initializeProgressDisplay(TR.get("Sending Instant Message"), 5);
								displayProgress(++progressValue);

								try {
									// The action is queued before sendItem so that the insertion
									// notice for this title finds it waiting.
									insertionActions.add(s.getTitle(), new SetDisplayRunnable());
									librarian.sendItem(s);
									return true;
								}
								catch( IOException e ) {
									alert( TR.get("Unable to insert Instant Message into ")+ControlCenter.CMS_NAME+TR.get(" library: ")+e );
									e.printStackTrace();
									return false;
								}
							}

							class SetDisplayRunnable implements Runnable {
								@Override
								public void run() {
									try {
										setDefaultMessageAsAppropriate(TR.get("Instant Message"), false);
										displayDriver.everythingWorkingPerfectly();
									} catch(IOException e) {
										alert( TR.get("Unable to set message as active message: ")+e );
										e.printStackTrace();
									}
								}
							}
						}
				   });

					// This empty cell keeps the two-column grid aligned, so the later buttons fall
					// in the intended columns.
					utilButtonPanel.add( new Box(BoxLayout.Y_AXIS) ); // dummy to balance the grid
					
					JButton refreshButton = new JButton(TR.get("Update System Status"));
					utilButtonPanel.add(refreshButton);
					refreshButton.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent ev ){ 
						refreshCmsInformation();
					}});

					
					JButton disconnect = new JButton(TR.get("Disconnect & Close"));
					utilButtonPanel.add(disconnect);
					disconnect.addActionListener( new ActionListener(){ @Override
					public void actionPerformed( ActionEvent ev ) {
						close();
					}} );
					
					
					// Fixing the size of the grid at its minimum keeps the BoxLayout row from
					// stretching these buttons.
					utilButtonPanel.setPreferredSize( utilButtonPanel.getMinimumSize() );
					utilButtonPanel.setMaximumSize( utilButtonPanel.getMinimumSize() );
				} // end util button panel
			} // end mgmtPanel



			scrollPanel = new JPanel();
			scrollPanel.setOpaque( false );
			scrollPanel.setLayout( new BoxLayout(scrollPanel, BoxLayout.PAGE_AXIS) );
			JScrollPane usp = new JScrollPane( scrollPanel );
			usp.setBorder( BorderFactory.createLoweredBevelBorder() );
			usp.addMouseMotionListener( this );
			usp.setAlignmentX( Component.LEFT_ALIGNMENT );
			unitPanel.add( usp );

			scrollPanel.add( timeLabel = new JLabel(TR.get("Unit Time: fetching.")) );
			// The voltage label's text depends on the SolartechVsAgile flags. fpsLabel is only
			// created when the agility flag is set, and stays null otherwise.
			if (SolartechVsAgile.solartech)
				scrollPanel.add( voltageLabel = new JLabel(TR.get("Battery Voltage: fetching.")) );
			else
				scrollPanel.add( voltageLabel = new JLabel(TR.get("Power Supply Voltage: fetching.")) );
			scrollPanel.add( runtimeLabel = new JLabel(TR.get("Estimated Runtime: fetching.")) );
			runtimeLabel.addMouseListener(this);
			scrollPanel.add( photoLabel = new JLabel(TR.get("Photocell Reading: fetching.")) );
			scrollPanel.add( photoLimitLabel = new JLabel(TR.get("Photocell Limits: fetching.")) );
			scrollPanel.add( temperatureLabel = new JLabel(TR.get("Temperature: fetching.")) );
			
			scrollPanel.add( uptimeLabel = new JLabel(TR.get("Up-Time: fetching.")) );
			scrollPanel.add( currentRuntimeLabel = new JLabel(TR.get("Current Run-Time: fetching.")) );
			scrollPanel.add( lifetimeRuntimeLabel = new JLabel(TR.get("Lifetime Run-Time: fetching.")) );
			
			if (SolartechVsAgile.agility)
				scrollPanel.add( fpsLabel = new JLabel(TR.get("Refresh Rate: fetching.")) );
			
			scrollPanel.add( sizeLabel = new JLabel(TR.get("Resolution: fetching.")) );
			scrollPanel.add( gpsLabel = new JLabel(TR.get("GPS Location: fetching.")) );
			scrollPanel.add( compassLabel = new JLabel(TR.get("Sign Panel Heading: fetching.")) );

			scrollPanel.add( softwareVersionLabel = new JLabel(TR.get("Software Version: fetching.")) );

			gpsLabel.addMouseListener(this);

			labelPanel.add( Box.createHorizontalGlue() );
		} // end system pane

		// SEQUENCE LIBRARY PANEL
		{
			JPanel libraryPanel = new JPanel();
			libraryPanel.setOpaque( false );
			bodyPanel.add( libraryPanel );
			libraryPanel.setBorder(BorderFactory.createTitledBorder( ControlCenter.CMS_NAME + " Library"));
			libraryPanel.setLayout( new BoxLayout( libraryPanel, BoxLayout.PAGE_AXIS ) );

			// add buttons for library
			{
				JPanel toolbar = new JPanel();
				toolbar.setOpaque( false );
				libraryPanel.add( toolbar );
				toolbar.setLayout( new BoxLayout( toolbar, BoxLayout.LINE_AXIS ) );

				JButton button = new JButton( TR.get("Default"),
				                              EasyIcon.getIcon( "/images/button_make_default_sequence.png" ) );
				button.setVerticalTextPosition(AbstractButton.BOTTOM);
				button.setHorizontalTextPosition(AbstractButton.CENTER);
				button.addActionListener(new ActionListener(){ public void actionPerformed( ActionEvent e ) {
					try {
                        Object selectedValue = activeLibraryList.getSelectedValue();
                        if ( selectedValue != null ) {
                            setDefaultMessageAsAppropriate(selectedValue.toString(),true);
                        }
                        else {
	                       alert(TR.get("You must select a message before it can be made the default message."));
                        }
                    } 
                    catch (Exception ex) {
	                   alert(TR.get("Cannot set the default message: ") + ex.toString());
                    }
                }});
				toolbar.add( button );
				button.setToolTipText(TR.get("Make the selected message the default message"));

				button = new JButton( TR.get("New"),
				                      EasyIcon.getIcon( "images/button_add_new_sequence.png" ) );
				button.setVerticalTextPosition(AbstractButton.BOTTOM);
				button.setHorizontalTextPosition(AbstractButton.CENTER);
				button.addActionListener(new ActionListener(){ public void actionPerformed( ActionEvent e ) { 
					getNewSequence(TR.get("Create Message"), new SequenceRequesterHandler() );
				}
				class SequenceRequesterHandler implements SequenceRequester {
					@Override
					public boolean handleRequestedSequence( Sequence s ) {
						if ( s == null ) return true;
						if ( s instanceof SequenceBuffer ) {
							final String seqTitle = s.getTitle();
							String newName = seqTitle;

							// Check for title name conflicts.
							while(activeLibraryListModel.contains(newName)) {
								String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this,
								                                           TR.get("The message") + " \"" + newName + "\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"),
																				   newName);
								// Pressing OK on the unchanged title means the user chose to
								// overwrite. Any other answer is checked again against the
								// library, so the loop ends only on an unused title or a confirmed
								// overwrite.
								if(newName.equals(input))
									break; // User chose to overwrite.
								newName = input;
							}
							// set the title in case its changed
							((SequenceBuffer)s).setTitle(newName);
						}
						try {
							// Total is 4 steps. The first is counted after sendItem returns, and
							// the rest after that.
							initializeProgressDisplay("Sending \""+s.getTitle()+"\"", 4);
							setGuiBusy(true);
							librarian.sendItem(s);
							displayProgress(++progressValue);

							displayDriver.everythingWorkingPerfectly();
							return true;
						}
						catch( IOException e ) {
							alert(TR.get("Unable to insert message into ")+ControlCenter.CMS_NAME + TR.get(" library: ")+e.toString());
							e.printStackTrace();
							return false;
						}
					}
				}});
				toolbar.add( button );
				button.setToolTipText( TR.get("Put a new message in the library") );

				button = new JButton( TR.get("New Default"), EasyIcon.getIcon( "images/button_add_new_default_sequence.png" ) );
				button.setVerticalTextPosition(AbstractButton.BOTTOM);
				button.setHorizontalTextPosition(AbstractButton.CENTER);
				button.addActionListener(new ActionListener(){ public void actionPerformed( ActionEvent e ) {
					new MessageCompositionFrame( CmsUnitManagementPane.this,
													              boardWidth, boardHeight,
													              dataSourcesListModel,
												                 fontManager,
												                 new SequenceRequesterHandler(),
												                 CmsUnitManagementPane.this );
				}
				class SequenceRequesterHandler implements SequenceRequester {
					@Override
					public boolean handleRequestedSequence( Sequence s ) {
						if ( s == null ) return true;
						if ( s instanceof SequenceBuffer ) {
							String seqTitle = s.getTitle();
							String newName = seqTitle;

							// Check for title name conflicts.
							while(activeLibraryListModel.contains(newName)) {
								String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this,
								                                           TR.get("The message") + " \"" + newName + "\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"),
																				   newName);
								// This works the same way as the New button: an unchanged answer
								// overwrites, and a new answer is checked again for conflicts.
								if(newName.equals(input))
									break; // User chose to overwrite.
								newName = input;
							}
							// set the title in case its changed
							((SequenceBuffer)s).setTitle(newName);
						}
						initializeProgressDisplay("Sending \""+s.getTitle()+"\"", 5);
						displayProgress(++progressValue);
						try {
							// The set-as-default action is registered under the title before the
							// item is sent. This way it is already queued when the library reports
							// that the title was inserted.
							insertionActions.add(s.getTitle(), new SetDisplayRunnable(s.getTitle()));
							librarian.sendItem(s);
							displayDriver.everythingWorkingPerfectly();
							return true;
						}
						catch( IOException e ) {
							alert( TR.get("Unable to insert message into ")+ControlCenter.CMS_NAME+TR.get(" library: ")+e );
							e.printStackTrace();
							return false;
						}
					}

					class SetDisplayRunnable implements Runnable {
						String title;

						public SetDisplayRunnable(String title) {
							this.title = title;
						}

						@Override
						public void run() {
							try {
								setDefaultMessageAsAppropriate(title, false);
								displayDriver.everythingWorkingPerfectly();
							} catch(IOException e) {
								alert( TR.get("Unable to set message as active message: ")+e );
								e.printStackTrace();
							}
						}
					}
				}});
				toolbar.add( button );
				button.setToolTipText(TR.get("Put a new message in the library and make it the default"));

				button = new JButton( TR.get("Edit"),
				                      EasyIcon.getIcon( "images/button_edit.png" ) );
				button.setVerticalTextPosition(AbstractButton.BOTTOM);
				button.setHorizontalTextPosition(AbstractButton.CENTER);
				button.addActionListener(new ActionListener(){ public void actionPerformed( ActionEvent e ) {
					try {
                        Object selectedValue = activeLibraryList.getSelectedValue();
                        if ( selectedValue != null ) {
                            String title = selectedValue.toString();
						      initializeProgressDisplay( "Fetching \""+title+"\"", 2);
						      // The editor is queued under the title before the request goes out.
						      // When the item arrives, the editor opens with the cached copy from
						      // activeLibrarySequences.
						      itemInsertionQueue.add(title, new SequenceEditor(title) );
	                       librarian.requestItem(title);
	                       displayProgress(++progressValue);
                        }
                        else {
                            alert(TR.get("You must select a message before you can edit it."));
                        }
                    } catch (IOException ex) {
	                   alert(TR.get("Cannot edit message: ") + ex);
                    }

				}
				class SequenceEditor implements Runnable {
					String seqTitle;
					public SequenceEditor(String title) {
						seqTitle = title;
					}
					@Override
					public void run() {
						// This is the second of the two progress steps set up when the fetch
						// began.
						displayProgress(++progressValue);
						getSequence(TR.get("Edit Message"),
							           new SequenceRequesterHandler(seqTitle),
							           activeLibrarySequences.get(seqTitle));
					}
				}
				class SequenceRequesterHandler implements SequenceRequester {
					String seqTitle;
					public SequenceRequesterHandler(String title) {
						seqTitle = title;
					}
					@Override
					public boolean handleRequestedSequence( Sequence s ) {
						if ( s == null ) return true;
						String title = s.getTitle();
						if ( !seqTitle.equals(title) ) {
							if ( s instanceof SequenceBuffer ) {
								String newName = title;

								// When the new title equals the original title, the edit saves
								// over the message being edited, so it is not treated as a name
								// conflict. Only a rename onto another existing title asks the
								// user.
								while(!seqTitle.equals(newName) && activeLibraryListModel.contains(newName)) {
									String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this,
									                                           TR.get("The message") + " \"" + newName + "\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"),
																					   newName);
									// Pressing OK without changing the suggested title breaks out
									// and keeps that title, which overwrites the existing message.
									// If the dialog is cancelled, input is null, newName becomes
									// null, and the loop test is made with a null title.
									if(newName.equals(input))
										break; // User chose to overwrite.
									else
										newName = input;
								}
								// set the title in case its changed
								((SequenceBuffer)s).setTitle(newName);
							}
						}
						try {
							// Total is 3 steps: one after the send, one after the status check,
							// and one left for the reply. On failure the progress bar is cleared.
							initializeProgressDisplay("Sending \""+title+"\"", 3);
							librarian.sendItem(s);
							displayProgress(++progressValue);
							displayDriver.everythingWorkingPerfectly();
							displayProgress(++progressValue);
							return true;
						}
						catch( IOException e ) {
							alert(TR.get("Unable to insert message into ")+ControlCenter.CMS_NAME + TR.get(" library: ") + e.toString() );
							clearProgress();
							e.printStackTrace();
							return false;
						}
					}
				}});
				toolbar.add( button );
				button.setToolTipText(TR.get("Edit the selected message."));

				button = new JButton( TR.get("Delete"),
				                      EasyIcon.getIcon( "images/button_delete.png" ) );
				button.setVerticalTextPosition(AbstractButton.BOTTOM);
				button.setHorizontalTextPosition(AbstractButton.CENTER);
				button.addActionListener(new ActionListener(){ public void actionPerformed( ActionEvent ev )
				{
					Object selectedValue = activeLibraryList.getSelectedValue();
					if (selectedValue == null) {
						alert(TR.get("You must select a message in order to delete it."));
						return;
					}
					final String title = selectedValue.toString();
					// The default message is protected from deletion. The check compares with the
					// selected list value, which is the same object whose toString gives the
					// title.
					if (defaultSequence.equals(selectedValue)) {
						alert(TR.get("You may not delete the default message."));
						return;
					}
					// A message listed in Quick Picks cannot be deleted until it is removed from
					// there first.
					if (quickPicks.contains(selectedValue)) {
						alert(TR.get("The message you want to delete is in the Quick Picks library. Please remove it from Quick Picks before deleting it."));
						return;
					}

					// Both schedule lists are searched because a message can be used by a
					// time-based schedule or by a data-based event.
					boolean inASchedule = false;
					for(Schedule s: timeBasedSchedules)
						if(title.equals(s.getScheduledSequence()))
							inASchedule = true;
					for(Schedule s: dataBasedSchedules)
						if(title.equals(s.getScheduledSequence()))
							inASchedule = true;

					if (inASchedule) {
						alert(TR.get("The message \"") + title + TR.get("\" is in a schedule. Please delete the schedule before deleting this message."));
						return;
					}
					int result = JOptionPane.showOptionDialog(CmsUnitManagementPane.this,
					                                          TR.get("Are you sure that you want to delete the selected message?"),
					                                          TR.get("Choose"), JOptionPane.YES_NO_OPTION,
					                                          JOptionPane.QUESTION_MESSAGE, null,
					                                          new String[] { TR.get("Cancel"), TR.get("Delete") }, null);
					
					// Option 0 is "Cancel", the first entry in the options array. Closing the
					// dialog returns -1, which is not 0, so it goes on to delete.
					if ( result==0 ) return; // cancel

					try
					{
						setGuiBusy(true);
						initializeProgressDisplay(TR.get("Deleting")+" \""+title+"\"", 2);
						displayProgress(++progressValue);
						// Rendering stops and the preview is cleared before the delete request, so
						// the preview does not keep drawing a message that is being removed.
						previewRenderer.setRender( false );
						previewPanel.clearBoard();
						librarian.deleteItem( title );
					}
					catch( IOException ex )
					{
						ex.printStackTrace();
					}
				}});
				toolbar.add( button );
				button.setToolTipText(TR.get("Delete the selected message."));
			} // end library toolbar

			activeLibraryListModel = new DefaultListModel<>();
			
			activeLibraryList = new JList<String>(activeLibraryListModel);
			activeLibraryList.addListSelectionListener(
				new ListSelectionListener(){ public void valueChanged(ListSelectionEvent e){
					if ( !e.getValueIsAdjusting() ) {
						try {
							Object item = activeLibraryList.getSelectedValue();
							if ( item != null ) {
								// A reset changes the list contents and selection, and this check
								// stops those changes from each sending a library fetch to the
								// unit.
								if(resetInProgress)
									return; // Ignore selection changes made during a reset
								setGuiBusy(true);
								String title = item.toString();
								// A fetch started elsewhere, such as by the Edit button, may
								// already have set up the progress display. In that case this step
								// only advances the existing count instead of restarting it.
								if( progressMax == -1 )
									initializeProgressDisplay(TR.get("Fetching ")+title, 2);
								librarian.requestItem(title);
								displayProgress(++progressValue);
							}
						} 
						catch (IOException ex) {
							alert(TR.get("Error fetching message: ")+ex);
							clearProgress();
							ex.printStackTrace();
						}
					}
				}});
				activeLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				JScrollPane sp = new JScrollPane( activeLibraryList );
				libraryPanel.add(sp);
		} // end library panel


		// STATUS BAR
		{
			JPanel statusBar = new JPanel();
			rootPane.add( statusBar );
			statusBar.setLayout( new BoxLayout( statusBar, BoxLayout.LINE_AXIS ) );

			progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
			statusBar.add( progressBar );
			progressBar.setAlignmentY(Component.TOP_ALIGNMENT);
			progressBar.setBorder( BorderFactory.createLoweredBevelBorder() );
			progressBar.setBorderPainted( true );
			progressBar.setIndeterminate( false );
			progressBar.setStringPainted( false );

			encryptedStatusLabel = new JLabel( EasyIcon.getIcon( "images/icon_locked.png" ) );
			encryptedStatusLabel.setBorder( BorderFactory.createLoweredBevelBorder() );
			encryptedStatusLabel.setAlignmentY( Component.TOP_ALIGNMENT );
			encryptedStatusLabel.setVisible(false);
			statusBar.add( encryptedStatusLabel );

			connectionStatusLabel = new JLabel("Benchmarking...");
			statusBar.add( connectionStatusLabel );
			connectionStatusLabel.setAlignmentY(Component.TOP_ALIGNMENT);
			connectionStatusLabel.setBorder(BorderFactory.createCompoundBorder( BorderFactory.createLoweredBevelBorder(), 
			                                                                    BorderFactory.createEmptyBorder(2,4,2,4) ) );
		}

		// Invisible pane on the top layer that receives mouse events.
		{
			mousePane = new JPanel();
			add( mousePane, new Integer(2) );
			mousePane.setLayout( new BoxLayout(mousePane, BoxLayout.PAGE_AXIS) );
			// The pane takes mouse events over the whole area while letting the layers below show
			// through, because its background alpha is 0 and it is not opaque.
			mousePane.setBackground( new Color( 0, 255, 0, 0 ) ); // fully transparent
			mousePane.setOpaque( false ); // just making sure.
			mousePane.addMouseMotionListener(this);
			mousePane.addMouseListener(this);
		}
	}

}
