/*
 * Provides a Swing pane where the operator picks one of four display modes (blank, road speed,
 * inactive workzone, active workzone), sets a speed for each speed mode and toggles flashing
 * beacons per mode. Every choice is stored as a configuration string through InformationDaemon.
 * Each speed mode becomes a one-stage SequenceBuffer sent over the librarian protocol, and the
 * chosen mode is then made the default sequence by its title through the scheduler protocol. Three
 * sent-flags record which sequences have gone out since the pane was first shown, and spinner or
 * beacon changes clear them so the next selection or Done resends. The two protocol fields are
 * filled in by the inner handler objects; until then, sending and scheduling fail and are only
 * logged.
 */
package com.seltanex.controlconsole;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.formats.Message;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.TR;
import com.seltanex.info.DiskLog;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*
 * Interface for the Speed Limit Trailer that allows one to switch between workzone and normal modes and change speeds.
 * 
 */
public class SpeedLimitTrailerPane extends JPanel implements ControlPane, ActionListener, ChangeListener, Runnable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Tag passed to every Log call in this class.
	 */
	private static final String LOG_ID = "SpeedLimitTrailerPane";
	
	private final MediaFetcher		mediaFetcher;
	
	
	/**
	 * Handlers through which the protocol objects arrive; callers register these so that librarian
	 * and scheduler get set.
	 */
	public final MyLibrarianPacketHandler 	 librarianPacketHandler = new MyLibrarianPacketHandler();
	public final MySchedulerPacketHandler schedulerPacketHandler =  new MySchedulerPacketHandler();
	
	/**
	 * Null until MyLibrarianPacketHandler.setProtocolHandler runs; read by the define methods and
	 * by dispose.
	 */
	public LibrarianProtocol 	librarian;
	public SchedulerProtocol 	scheduler;
	
	/**
	 * These and blankButton share one ButtonGroup, so at most one mode is selected at a time.
	 */
	private JRadioButton workzoneButton;
	private JRadioButton normalButton;
	private JRadioButton activeWorkzoneButton;
	
	/**
	 * Each model ranges from 5 to 155 in steps of 5, and any value change reaches stateChanged.
	 */
	SpinnerNumberModel normalModel;
	SpinnerNumberModel workzoneModel;
	SpinnerNumberModel activeWorkzoneModel;
	
	JSpinner normalSpinner;
	JSpinner workzoneSpinner;
	JSpinner activeWorkzoneSpinner;
	
	private JButton doneButton;
	/**
	 * True once the matching speed sequence has been sent with the current spinner value and
	 * beacon setting; cleared by stateChanged, the matching beacon checkbox and showPane(true).
	 */
	boolean setNormalMessage = false;
	boolean setWorkzoneMessage = false;
	boolean setActiveWorkzoneMessage = false;
	/**
	 * True once a mode button click has applied its default sequence during this showing; Done
	 * then skips choosing the default again.
	 */
	boolean selectedMessage = false;
	
	private JButton mainMenuButton;
	private JRadioButton blankButton;
	private JCheckBox  flashBlankButton;
	private JCheckBox  flashNormalButton;
	private JCheckBox  flashWorkzoneButton;
	private JCheckBox  flashActiveButton;
	
	
	
	/**
	 * Builds four mode rows (radio button, speed spinner for the speed modes, beacon checkbox) and
	 * a bottom row with the Advanced Configuration and Done buttons; the fields only get stored
	 * values when showPane(true) runs.
	 */
	public SpeedLimitTrailerPane(final MediaFetcher mediaFetcher)
	{
		this.mediaFetcher = mediaFetcher;
		
		setOpaque(true);
		setLayout( new BoxLayout(this, BoxLayout.PAGE_AXIS) );
		
		
		 add(Box.createVerticalStrut(16));

	     // Only the radio buttons join this group; the beacon checkboxes stay independent of each
	     // other and of the mode.
	     final ButtonGroup messageTypes = new ButtonGroup();
	     AbstractButton button;
	     JCheckBox cb;
	    
	     Box hbox = Box.createHorizontalBox();
	     
		add(hbox);
		
		hbox.add(Box.createHorizontalStrut(16));
		String blank = TR.get("Blank");
		button = blankButton = new JRadioButton(blank+	" " );
		button.addActionListener(this);
		messageTypes.add(button);
		hbox.add(button);
		
		hbox.add(Box.createHorizontalStrut(32));
		cb = flashBlankButton = new JCheckBox(TR.get("Flash Beacons"));
		button = cb;
		hbox.add(button);
		button.addActionListener(this);
	
		hbox.add(Box.createHorizontalGlue());
		
		add(Box.createVerticalStrut(16));
	     
		hbox = Box.createHorizontalBox();
		
		add(hbox);
		
		hbox.add(Box.createHorizontalStrut(16));
		String roadSpeed = TR.get("Road Speed Limit:");
		button = normalButton = new JRadioButton( roadSpeed +	" " );
		button.addActionListener(this);
		messageTypes.add(button);
		hbox.add(button);

		// Starts at 65; the arrows move it by 5 within 5 to 155.
		normalModel = new SpinnerNumberModel(65,5,155,5);
		normalModel.addChangeListener(this);
		normalSpinner = new JSpinner(normalModel);
		// The "##0" pattern shows whole numbers without grouping, e.g. 155 rather than 155.0.
		normalSpinner.setEditor(new JSpinner.NumberEditor(normalSpinner, "##0"));
		normalSpinner.setUI(new InlineSpinnerUI(normalSpinner));
		hbox.add(normalSpinner);
		
		hbox.add(Box.createHorizontalStrut(32));
		cb = flashNormalButton = new JCheckBox(TR.get("Flash Beacons"));
		button = cb;
		hbox.add(button);
		button.addActionListener(this);
		
		hbox.add(Box.createHorizontalGlue());
	
		add(Box.createVerticalStrut(16));
		hbox = Box.createHorizontalBox();
		
		add(hbox);
		
		hbox.add(Box.createHorizontalStrut(16));
		String zoneSpeed = TR.get("Inactive Workzone Speed Limit:");
		button = workzoneButton = new JRadioButton( zoneSpeed +    " " );
		button.addActionListener(this);
		messageTypes.add(button);
		hbox.add(button);
		
		// Starts at 45, with the same 5 to 155 range as the road speed.
		workzoneModel = new SpinnerNumberModel(45,5,155,5);
		workzoneModel.addChangeListener(this);
		workzoneSpinner = new JSpinner(workzoneModel);
		workzoneSpinner.setEditor(new JSpinner.NumberEditor(workzoneSpinner, "##0"));
		workzoneSpinner.setUI(new InlineSpinnerUI(workzoneSpinner));
		hbox.add(workzoneSpinner);
		
		hbox.add(Box.createHorizontalStrut(32));
		cb = flashWorkzoneButton = new JCheckBox(TR.get("Flash Beacons"));
		button = cb;
		hbox.add(button);
		button.addActionListener(this);
		
		hbox.add(Box.createHorizontalGlue());

		
		add(Box.createVerticalStrut(16));
		hbox = Box.createHorizontalBox();
		
		add(hbox);
		
		hbox.add(Box.createHorizontalStrut(16));
		String currentZoneSpeed = TR.get("Active Workzone Speed Limit:");
		button = activeWorkzoneButton = new JRadioButton( currentZoneSpeed +	" " );
		button.addActionListener(this);
		messageTypes.add(button);
		hbox.add(button);
		
		activeWorkzoneModel = new SpinnerNumberModel(45,5,155,5);
		activeWorkzoneModel.addChangeListener(this);
		activeWorkzoneSpinner = new JSpinner(activeWorkzoneModel);
		activeWorkzoneSpinner.setEditor(new JSpinner.NumberEditor(activeWorkzoneSpinner, "##0"));
		activeWorkzoneSpinner.setUI(new InlineSpinnerUI(activeWorkzoneSpinner));
		hbox.add(activeWorkzoneSpinner);
		
		hbox.add(Box.createHorizontalStrut(32));
		cb = flashActiveButton = new JCheckBox(TR.get("Flash Beacons"));
		button = cb;
		hbox.add(button);
		button.addActionListener(this);
		
		hbox.add(Box.createHorizontalGlue());
		
		// The glue pushes the button row to the bottom of the pane.
		add(Box.createVerticalGlue());
		
		hbox = Box.createHorizontalBox();
		
		add(hbox);
		hbox.add(Box.createHorizontalStrut(16));
		button = mainMenuButton = new JButton(TR.get("Advanced Configuration"));
		button.addActionListener(this);
		button.setMargin(ControlConsole.buttonMargins);
		hbox.add(button);
		hbox.add(Box.createHorizontalGlue());
	
		button = doneButton = new JButton(TR.get("Done"));
		button.addActionListener(this);
		button.setMargin(ControlConsole.buttonMargins);
		hbox.add(button);
		
		hbox.add(Box.createHorizontalStrut(16));
		
		add(Box.createVerticalStrut(16));
	}
	
	
	/**
	 * Has an empty body, so running this pane does nothing.
	 */
	public void run()
	{
	}
	
	/**
	 * A new speed invalidates the sequence already sent for that mode; clearing its flag makes the
	 * next mode click or Done rebuild and resend it.
	 */
	public void stateChanged(ChangeEvent e)
	{
		Object source = e.getSource();
		
		Log.info(LOG_ID, "State changed!");
		if(source == normalModel)
		{
			setNormalMessage = false;
		}
		if(source == workzoneModel)
		{
			setWorkzoneMessage = false;
		}
		if(source == activeWorkzoneModel)
		{
			setActiveWorkzoneMessage = false;
		}
		
	}
	
	/**
	 * Stores the road speed, sends a sequence titled "SLT Normal" and marks it sent. The flag is
	 * set only after sendItem returns, so any failure, including a null librarian, is logged and
	 * leaves the flag false for a later retry.
	 */
	private void defineNormalMessage()
	{
		try
		{
		    final int speed = normalModel.getNumber().intValue();
		    Log.info(LOG_ID, "normal speed is %d", speed);
		    InformationDaemon.setConfiguration("SLT Normal Speed", Integer.toString(speed));
		    SequenceBuffer sequence = new SequenceBuffer();
		    // A single-digit speed gets a leading space to keep two characters, e.g. 5 becomes "
		    // 5" while 45 stays "45".
		    sequence.addStage(new Message(new StaticString(speed < 10 ? " " + speed : Integer.toString(speed))), 2000, 0);
		    sequence.setTitle("SLT Normal");
            // The beacon state is read at build time; toggling the checkbox later clears the flag
            // so the sequence is rebuilt.
            if (flashNormalButton.isSelected())
            {
                Annotation[] annotations = {new FlashingBeaconsAnnotation() };
                sequence.addAnnotations(annotations);
            }
		    // The title set above is the name the scheduler later uses in setDefaultSequence.
		    librarian.sendItem(sequence);
		    setNormalMessage = true;
		}
		catch (Exception | Error e)
		{
			Log.error(LOG_ID, e);
		}
	}

	
	/**
	 * Works like defineNormalMessage, but for the inactive workzone spinner, under key "SLT
	 * Workzone Speed" and title "SLT Workzone".
	 */
	private void defineWorkzoneMessage()
	{
		try
		{
		    final int speed = workzoneModel.getNumber().intValue();
		    Log.info(LOG_ID, "workzone speed is %d", speed);
		    InformationDaemon.setConfiguration("SLT Workzone Speed", Integer.toString(speed));
            SequenceBuffer sequence = new SequenceBuffer();
            sequence.addStage(new Message(new StaticString(speed < 10 ? " " + speed : Integer.toString(speed))), 2000, 0);
            sequence.setTitle("SLT Workzone");
            if (flashWorkzoneButton.isSelected())
            {
                Annotation[] annotations = {new FlashingBeaconsAnnotation() };
                sequence.addAnnotations(annotations);
            }
            librarian.sendItem(sequence);
            setWorkzoneMessage = true;
		}
		catch (Exception | Error e)
		{
			Log.error(LOG_ID, e);
		}
	}
	
	
	/**
	 * Works like defineNormalMessage, but for the active workzone spinner, under key "SLT Active
	 * Workzone Speed" and title "SLT Active Workzone".
	 */
	private void defineActiveWorkzoneMessage()
	{
		try
		{
		    final int speed = activeWorkzoneModel.getNumber().intValue();
		    Log.info(LOG_ID, "active workzone speed is %d", speed);
		    InformationDaemon.setConfiguration("SLT Active Workzone Speed", Integer.toString(speed));
            SequenceBuffer sequence = new SequenceBuffer();
            sequence.addStage(new Message(new StaticString(speed < 10 ? " " + speed : Integer.toString(speed))), 2000, 0);
            sequence.setTitle("SLT Active Workzone");
            if (flashActiveButton.isSelected())
            {
                Annotation[] annotations = {new FlashingBeaconsAnnotation() };
                sequence.addAnnotations(annotations);
            }
            librarian.sendItem(sequence);
            setActiveWorkzoneMessage = true;
		}
		catch (Exception | Error e)
		{
			Log.error(LOG_ID, e);
		}
	}
	
	
	/**
	 * Dispatches on the event source through a series of independent checks; each check has its
	 * own try, so one failure does not stop the Done steps that follow.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		
		// Blank mode has no sent sequence, so this only stores the setting and clears no flag.
		if(source == flashBlankButton)
		{
            try
            {
                DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when blank to %b", flashBlankButton.isSelected());
                InformationDaemon.setConfiguration("SLT Flash Blank", flashBlankButton.isSelected() ? "on" : "off");
            }
            catch (Exception | Error ex)
            {
                Log.error(LOG_ID, ex);
            }
		}

        if(source == flashNormalButton)
        {
            try
            {
                DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when normal to %b", flashNormalButton.isSelected());
                InformationDaemon.setConfiguration("SLT Flash Normal", flashNormalButton.isSelected() ? "on" : "off");
                // Cleared so the next normal-mode click or Done resends the sequence with or
                // without the beacon annotation.
                setNormalMessage = false;
            }
            catch (Exception | Error ex)
            {
                Log.error(LOG_ID, ex);
            }
        }
        

        if(source == flashWorkzoneButton)
        {
            try
            {
                DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when inactive workzone to %b", flashWorkzoneButton.isSelected());
                InformationDaemon.setConfiguration("SLT Flash Inactive", flashWorkzoneButton.isSelected() ? "on" : "off");
                setWorkzoneMessage = false;
            }
            catch (Exception | Error ex)
            {
                Log.error(LOG_ID, ex);
            }
        }


        if(source == flashActiveButton)
        {
            try
            {
                DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when active workzone to %b", flashActiveButton.isSelected());
                InformationDaemon.setConfiguration("SLT Flash Active", flashActiveButton.isSelected() ? "on" : "off");
                setActiveWorkzoneMessage = false;
            }
            catch (Exception | Error ex)
            {
                Log.error(LOG_ID, ex);
            }
        }
        
        // Blank mode names "_blank" as the default sequence; nothing is sent through the
        // librarian.
        if(source == blankButton)
        {
        		try
        		{
        			InformationDaemon.setConfiguration("SLT Mode", "blank");
        			DiskLog.log("SpeedLimitTrailerPane: switching to blank mode");
        		    scheduler.setDefaultSequence( "_blank" );
        		    selectedMessage = true;
        		}
        		catch( Exception |  Error ex )
        		{
        		    Log.error(LOG_ID, ex);
        		}
        }
		
		// The mode is stored first; the sequence is then sent if not yet sent, and only after that
		// is it named as default. A failure inside defineNormalMessage is logged there, so
		// scheduling still goes ahead.
		if(source == normalButton)
		{
			try
			{
			    InformationDaemon.setConfiguration("SLT Mode", "normal");
			    DiskLog.log("SpeedLimitTrailerPane: switching to normal mode");
			    if(!setNormalMessage)
			    	defineNormalMessage();
			    scheduler.setDefaultSequence( "SLT Normal" );
			    selectedMessage = true;
			}
			catch( Exception | Error ex )
			{
			    // Only this fixed message is logged; the exception itself is not recorded, and
			    // selectedMessage stays false.
			    Log.info(LOG_ID, "Unable to set speed to normal.");
			}
		}
		
		// Same steps as the normal mode, for the inactive workzone title.
		if(source == workzoneButton)
		{
			try
			{
			    InformationDaemon.setConfiguration("SLT Mode", "workzone");
                DiskLog.log("SpeedLimitTrailerPane: switching to workzone mode");
			    if(!setWorkzoneMessage)
			    	defineWorkzoneMessage();
			    scheduler.setDefaultSequence( "SLT Workzone" );
				selectedMessage = true;			}
			catch( Exception | Error ex )
			{
				Log.info(LOG_ID, "Unable to set speed to workzone.");
			}
		}
		
		// Same steps as the normal mode, for the active workzone title, storing the mode as
		// "active".
		if(source == activeWorkzoneButton)
		{
			try
			{
			    InformationDaemon.setConfiguration("SLT Mode", "active");
                DiskLog.log("SpeedLimitTrailerPane: switching to active workzone mode");
			    if(!setActiveWorkzoneMessage)
			    	defineActiveWorkzoneMessage();
			    scheduler.setDefaultSequence( "SLT Active Workzone" );
				selectedMessage = true;			}
			catch( Exception | Error ex )
			{
				Log.info(LOG_ID, "Unable to set speed to active workzone.");
			}
		}
		
		// Leaves this pane by passing 2 to ControlConsole.go, without sending anything.
		if(source == mainMenuButton)
		{
			ControlConsole.go(2);
		}

		// Sends every speed sequence not yet sent, so all three titles exist even when their modes
		// are not chosen, then applies the selected mode if no mode click did, then logs out.
		if(source == doneButton)
		{
		    if(!setNormalMessage)
		    {
		    	defineNormalMessage();
		    }
			if(!setWorkzoneMessage)
			{
				defineWorkzoneMessage();
			}
		
			if(!setActiveWorkzoneMessage)
			{
				defineActiveWorkzoneMessage();
			}
			
			// Example: opening the pane, changing a speed and pressing Done leaves this false,
			// because setSelected in setFieldsFromCurrent fires no action event, so the restored
			// mode is applied here.
			if(!selectedMessage)
			{
				try
				{
				    // These checks are separate, but the ButtonGroup allows at most one selection,
				    // so at most one setDefaultSequence call runs.
				    if( blankButton.isSelected() )
				    {
					scheduler.setDefaultSequence( "_blank" );
				    }

					if( normalButton.isSelected() )
					{
						scheduler.setDefaultSequence( "SLT Normal" );
					}
					
					if( workzoneButton.isSelected() )
					{
						scheduler.setDefaultSequence( "SLT Workzone" );
					}
					
					if( activeWorkzoneButton.isSelected() )
					{
						scheduler.setDefaultSequence( "SLT Active Workzone" );
					}

				}
				catch( Exception | Error ex )
				{
					Log.error(LOG_ID, ex);
				}
			}
			
			// The general "Flashing Beacons" key is written only in blank mode, copied from the
			// blank checkbox.
			if( blankButton.isSelected() )
			{
			    try
			    {
				InformationDaemon.setConfiguration( "Flashing Beacons", flashBlankButton.isSelected() ? "on" : "off");
				Log.info(LOG_ID, "Set Flashing Beacons to %s", flashBlankButton.isSelected() ? "on" : "off" );
			    }
			    catch(Exception | Error ex )
			    {
				Log.error(LOG_ID, ex );
			    }
			}
			
			// Runs last, whether or not the steps above succeeded.
			ControlConsole.logOut();
		}
	}
	
	
	
	
	/**
	 * On first display all flags are reset, so Done resends every sequence, and the widgets are
	 * reloaded from configuration; every call recentres the console on this pane.
	 */
	public void showPane(boolean firstDisplay)
	{
		if( firstDisplay )
		{
	    	setNormalMessage = false;
	    	setWorkzoneMessage = false;
	    	setActiveWorkzoneMessage = false;
	    	selectedMessage = false;
	    	
			try
			{
			    setFieldsFromCurrent();
			}
			catch( Exception | Error ex )
			{
			    Log.error(LOG_ID, ex );;
			}
		}
		
		ControlConsole.setCenter( this, null );
		Log.info(LOG_ID, "Should be displaying the Speed Limit Trailer page now!");
	}
	
	/**
	 * Each speed load has its own try, so a missing or non-numeric value makes parseInt throw,
	 * leaving that spinner unchanged while the other spinners still load.
	 */
	private void setFieldsFromCurrent()
	{
	    	try
    		{
	    	    // A changed value fires stateChanged, which clears a flag that showPane has
	    	    // already cleared.
	    	    normalModel.setValue(Integer.parseInt(InformationDaemon.getConfiguration("SLT Normal Speed")));
    		}
    		catch( Exception | Error ex )
    		{
    		    Log.error(LOG_ID, ex );
    		}
    		
     		
    		try
    		{
    	    		workzoneModel.setValue(Integer.parseInt(InformationDaemon.getConfiguration("SLT Workzone Speed")));
    		}
    		catch( Exception | Error ex )
    		{
    	    		Log.error(LOG_ID, ex );
    		}
    		
    		
    		
    		try
    		{
    	    		activeWorkzoneModel.setValue(Integer.parseInt( InformationDaemon.getConfiguration("SLT Active Workzone Speed")));
    		}
    		catch( Exception | Error ex )
    		{
    	    		Log.error(LOG_ID, ex );
    		}
    		
    		// Any mode other than the three listed, including a missing one, selects the road
    		// speed button.
    		String mode = InformationDaemon.getConfiguration("SLT Mode");
    		Log.info( LOG_ID, "setFieldsFromCurrent: SLT Mode is: %s", mode );
    		if( "blank".equals( mode ) )
    		{
    		    blankButton.setSelected(true);
    		}
    		else if( "active".equals( mode ) )
    		{
    		    activeWorkzoneButton.setSelected(true);
    		}
    		else if( "workzone".equals( mode ) )
    		{
    		    workzoneButton.setSelected(true);
    		}
    		else // "normal" is default
    		{
    		    normalButton.setSelected(true);
    		}
    		
    		
    		// Only the exact string "on" checks a box; anything else, or no stored value, unchecks
    		// it.
    		flashBlankButton.setSelected( "on".equals( InformationDaemon.getConfiguration( "SLT Flash Blank" ) ));
            flashNormalButton.setSelected( "on".equals( InformationDaemon.getConfiguration( "SLT Flash Normal" ) ));
            flashWorkzoneButton.setSelected( "on".equals( InformationDaemon.getConfiguration( "SLT Flash Inactive" ) ));
            flashActiveButton.setSelected( "on".equals( InformationDaemon.getConfiguration( "SLT Flash Active" ) ));
	}
	
	
	/**
	 * Has an empty body; nothing is released when the pane is hidden.
	 */
	public void hidePane()
	{
	}
	
	/**
	 * Returns the panel itself as the component to display.
	 */
	public JComponent getJComponent()
	{
		return this;
	}
	
	/**
	 * Returns false without changing any text.
	 */
	public boolean switchTextLanguage()
	{
		return false;
	}
	
	
	
	/**
	 * Receives the librarian protocol object and stores it in the outer pane's field for the
	 * define methods and dispose.
	 */
	class MyLibrarianPacketHandler extends LibrarianPacketHandler 
	{
		private MyLibrarianPacketHandler()
		{
		}

		public synchronized void setProtocolHandler( LibrarianProtocol librarian )  
		{
		    SpeedLimitTrailerPane.this.librarian = librarian;
		}
	}
	

	
	/**
	 * Receives the scheduler protocol object and stores it in the outer pane's field for mode
	 * changes, Done and dispose.
	 */
	class MySchedulerPacketHandler extends SchedulerPacketHandler 
	{
		private MySchedulerPacketHandler()
		{
		}

		public synchronized void setProtocolHandler( SchedulerProtocol scheduler )  
		{
			SpeedLimitTrailerPane.this.scheduler = scheduler;
		}	
	}	
	
	/**
	 * Detaches both handlers. Nothing here catches exceptions, so both protocol fields must be set
	 * first or this throws NullPointerException.
	 */
	public void dispose()
	{
		librarian.removeListener( librarianPacketHandler );
		scheduler.removeListener( schedulerPacketHandler );
	}
}
