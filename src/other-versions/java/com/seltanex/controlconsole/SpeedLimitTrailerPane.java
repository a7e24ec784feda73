/*
 * Builds a Swing panel for choosing what a speed limit trailer sign shows: blank, or one of three
 * speed messages, each with its own flashing-beacons checkbox. Spinner and checkbox edits clear a
 * per-message "already sent" flag. On Done, each message whose flag is clear is rebuilt as a
 * SequenceBuffer and sent through the librarian protocol. The chosen mode is then applied through
 * the scheduler protocol, and the console logs out. Speeds, mode and flash choices are stored as
 * InformationDaemon configuration keys and read back into the controls the first time the pane is
 * shown.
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

public class SpeedLimitTrailerPane extends JPanel implements ControlPane, ActionListener, ChangeListener, Runnable
{
	private static final long serialVersionUID = 1L;
	
	private static final String LOG_ID = "SpeedLimitTrailerPane";
	
	private final MediaFetcher mediaFetcher;
	
	
	/**
	 * The two packet handlers only record the protocol object they are given into the pane's
	 * public librarian and scheduler fields, which the message and mode code below then uses.
	 */
	public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
	private class MyLibrarianPacketHandler extends LibrarianPacketHandler
	{
		@Override
		public synchronized void setProtocolHandler(LibrarianProtocol protocol)
		{
			librarian = protocol;
		}
	}
	
	public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();
	private class MySchedulerPacketHandler extends SchedulerPacketHandler
	{
		@Override
		public synchronized void setProtocolHandler(SchedulerProtocol protocol)
		{
			scheduler = protocol;
		}
	}
	
	/**
	 * Both are null until the matching handler's setProtocolHandler has run. Calls made before
	 * then throw inside the try blocks and are logged, leaving the related flag false so a later
	 * Done tries again.
	 */
	public LibrarianProtocol librarian;
	public SchedulerProtocol scheduler;

	private JRadioButton normalButton;
	private JRadioButton workzoneButton;
	private JRadioButton activeWorkzoneButton;
	
	/**
	 * All three models range from 5 to 155 in steps of 5. Each reports changes to stateChanged,
	 * which marks its message as needing to be resent.
	 */
	SpinnerNumberModel normalModel;
	SpinnerNumberModel workzoneModel;
	SpinnerNumberModel activeWorkzoneModel;
	JSpinner normalSpinner;
	JSpinner workzoneSpinner;
	JSpinner activeWorkzoneSpinner;
	
	private JButton doneButton;
	private JButton mainMenuButton;
	
	/**
	 * Blank has a flash checkbox but no message and no sent flag; its checkbox only drives the
	 * "SLT Flash Blank" and "Flashing Beacons" configuration keys.
	 */
	private JRadioButton blankButton;
	private JCheckBox flashBlankButton;
	private JCheckBox flashNormalButton;
	private JCheckBox flashWorkzoneButton;
	private JCheckBox flashActiveButton;
	
	

	public SpeedLimitTrailerPane(MediaFetcher mediaFetcher)
	{
		this.mediaFetcher = mediaFetcher;
		
		setOpaque(true);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(Box.createVerticalStrut(16));

		// Putting the four mode radio buttons in one ButtonGroup keeps at most one selected, which
		// the Done branch relies on to make at most one setDefaultSequence call.
		ButtonGroup group = new ButtonGroup();

		Box buttonBox = Box.createHorizontalBox();
		add(buttonBox);
		buttonBox.add(Box.createHorizontalStrut(16));
		blankButton = new JRadioButton(TR.get("Blank")+" ");
		blankButton.addActionListener(this);
		group.add(blankButton);
		buttonBox.add(blankButton);
		buttonBox.add(Box.createHorizontalStrut(32));
		flashBlankButton = new JCheckBox(TR.get("Flash Beacons"));
		buttonBox.add(flashBlankButton);
		flashBlankButton.addActionListener(this);
		buttonBox.add(Box.createHorizontalGlue());
		
		add(Box.createVerticalStrut(16));
		
		buttonBox = Box.createHorizontalBox();
		add(buttonBox);
		buttonBox.add(Box.createHorizontalStrut(16));
		normalButton = new JRadioButton(TR.get("Road Speed Limit:")+" ");
		normalButton.addActionListener(this);
		group.add(normalButton);
		buttonBox.add(normalButton);
		// Road speed starts at 65 until setFieldsFromCurrent loads a stored value.
		normalModel = new SpinnerNumberModel(65, 5, 155, 5);
		normalModel.addChangeListener(this);
		normalSpinner = new JSpinner(normalModel);
		// The "##0" pattern shows whole numbers without grouping, so 65 shows as "65" and 155 as
		// "155".
		normalSpinner.setEditor(new JSpinner.NumberEditor(normalSpinner, "##0"));
		normalSpinner.setUI(new InlineSpinnerUI(normalSpinner));
		buttonBox.add(normalSpinner);
		buttonBox.add(Box.createHorizontalStrut(32));
		flashNormalButton = new JCheckBox(TR.get("Flash Beacons"));
		buttonBox.add(flashNormalButton);
		flashNormalButton.addActionListener(this);
		buttonBox.add(Box.createHorizontalGlue());	
		
		add(Box.createVerticalStrut(16));
		
		buttonBox = Box.createHorizontalBox();
		add(buttonBox);
		buttonBox.add(Box.createHorizontalStrut(16));
		workzoneButton = new JRadioButton(TR.get("Inactive Workzone Speed Limit:")+" ");
		workzoneButton.addActionListener(this);
		group.add(workzoneButton);
		buttonBox.add(workzoneButton);
		// Both workzone spinners start at 45.
		workzoneModel = new SpinnerNumberModel(45, 5, 155, 5);
		workzoneModel.addChangeListener(this);
		workzoneSpinner = new JSpinner(workzoneModel);
		workzoneSpinner.setEditor(new JSpinner.NumberEditor(workzoneSpinner, "##0"));
		workzoneSpinner.setUI(new InlineSpinnerUI(workzoneSpinner));
		buttonBox.add(workzoneSpinner);
		buttonBox.add(Box.createHorizontalStrut(32));
		flashWorkzoneButton = new JCheckBox(TR.get("Flash Beacons"));
		buttonBox.add(flashWorkzoneButton);
		flashWorkzoneButton.addActionListener(this);
		buttonBox.add(Box.createHorizontalGlue());
		
		add(Box.createVerticalStrut(16));
		
		buttonBox = Box.createHorizontalBox();
		add(buttonBox);
		buttonBox.add(Box.createHorizontalStrut(16));
		activeWorkzoneButton = new JRadioButton(TR.get("Active Workzone Speed Limit:")+" ");
		activeWorkzoneButton.addActionListener(this);
		group.add(activeWorkzoneButton);
		buttonBox.add(activeWorkzoneButton);
		activeWorkzoneModel = new SpinnerNumberModel(45, 5, 155, 5);
		activeWorkzoneModel.addChangeListener(this);
		activeWorkzoneSpinner = new JSpinner(activeWorkzoneModel);
		activeWorkzoneSpinner.setEditor(new JSpinner.NumberEditor(activeWorkzoneSpinner, "##0"));
		activeWorkzoneSpinner.setUI(new InlineSpinnerUI(activeWorkzoneSpinner));
		buttonBox.add(activeWorkzoneSpinner);
		buttonBox.add(Box.createHorizontalStrut(32));
		flashActiveButton = new JCheckBox(TR.get("Flash Beacons"));
		buttonBox.add(flashActiveButton);
		flashActiveButton.addActionListener(this);
		buttonBox.add(Box.createHorizontalGlue());

		// Vertical glue pushes the Advanced Configuration and Done row to the bottom of the panel.
		add(Box.createVerticalGlue());

		buttonBox = Box.createHorizontalBox();
		add(buttonBox);
		buttonBox.add(Box.createHorizontalStrut(16));
		mainMenuButton = new JButton(TR.get("Advanced Configuration"));
		mainMenuButton.addActionListener(this);
		mainMenuButton.setMargin(ControlConsole.buttonMargins);
		buttonBox.add(mainMenuButton);
		buttonBox.add(Box.createHorizontalGlue());
		doneButton = new JButton(TR.get("Done"));
		doneButton.addActionListener(this);
		doneButton.setMargin(ControlConsole.buttonMargins);
		buttonBox.add(doneButton);
		buttonBox.add(Box.createHorizontalStrut(16));
		
		add(Box.createVerticalStrut(16));
	}



	/**
	 * Runnable is satisfied with an empty body; nothing in this class starts work in run.
	 */
	@Override
	public void run()
	{
	}



	/**
	 * Each flag is true once its message has been sent with the current speed and flash setting.
	 * Spinner or checkbox changes reset it, and Done sends only messages whose flag is false.
	 */
	boolean setNormalMessage = false;
	boolean setWorkzoneMessage = false;
	boolean setActiveWorkzoneMessage = false;
	/**
	 * Set only after a mode radio button's scheduler call succeeds. While true, Done does not
	 * reapply the radio selection.
	 */
	boolean selectedMessage = false;
	
	@Override
	public void stateChanged(ChangeEvent event)
	{
		// Models are compared by identity, so each event clears only its own flag. Programmatic
		// setValue calls in setFieldsFromCurrent also arrive here when the value actually changes.
		Object source = event.getSource();
		Log.info(LOG_ID,"State changed!");

		if(source==normalModel)
		{
			setNormalMessage = false;
		}
		if(source==workzoneModel)
		{
			setWorkzoneMessage = false;
		}
		if(source==activeWorkzoneModel)
		{
			setActiveWorkzoneMessage = false;
		}
	}

	
	
	private void defineNormalMessage()
	{
		try
		{
			int speed = normalModel.getNumber().intValue();
			Log.info(LOG_ID,"normal speed is %d",speed);
			
			// The speed is stored before the message is built, so it persists even if sending
			// fails later in this block.
			InformationDaemon.setConfiguration("SLT Normal Speed", Integer.toString(speed));
			
			SequenceBuffer sb = new SequenceBuffer();
			// Speeds below 10 get a leading space, so 5 becomes " 5" and 65 stays "65"; 100 and
			// above produce three characters.
			sb.addStage(new Message(new StaticString((speed<10?" "+speed:Integer.toString(speed)))), 2000, 0);
			// The title must match the name passed to setDefaultSequence for normal mode, or the
			// scheduler would point at a different sequence.
			sb.setTitle("SLT Normal");
			if(flashNormalButton.isSelected())
			{
				sb.addAnnotations(new Annotation[]{new FlashingBeaconsAnnotation()});
			}
			// The flag is set only after sendItem returns. A null librarian or a failed send skips
			// it, so the next Done rebuilds and resends.
			librarian.sendItem(sb);

			setNormalMessage = true;
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}	
	
	
	private void defineWorkzoneMessage()
	{
		try
		{
			int speed = workzoneModel.getNumber().intValue();
			Log.info(LOG_ID,"workzone speed is %d",speed);

			InformationDaemon.setConfiguration("SLT Workzone Speed", Integer.toString(speed));
			
			SequenceBuffer sb = new SequenceBuffer();
			// Same padding and flow as the normal message, stored and titled for the inactive
			// workzone mode.
			sb.addStage(new Message(new StaticString((speed<10?" "+speed:Integer.toString(speed)))), 2000, 0);
			sb.setTitle("SLT Workzone");
			if(flashWorkzoneButton.isSelected())
			{
				sb.addAnnotations(new Annotation[]{new FlashingBeaconsAnnotation()});
			}
			librarian.sendItem(sb);
			
			setWorkzoneMessage = true;
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	
	private void defineActiveWorkzoneMessage()
	{
		try
		{
			int speed = activeWorkzoneModel.getNumber().intValue();
			Log.info(LOG_ID,"active workzone speed is %d",speed);

			InformationDaemon.setConfiguration("SLT Active Workzone Speed", Integer.toString(speed));
			
			SequenceBuffer sb = new SequenceBuffer();
			// Same padding and flow as the normal message, stored and titled for the active
			// workzone mode.
			sb.addStage(new Message(new StaticString((speed<10?" "+speed:Integer.toString(speed)))), 2000, 0);
			sb.setTitle("SLT Active Workzone");
			if(flashActiveButton.isSelected())
			{
				sb.addAnnotations(new Annotation[]{new FlashingBeaconsAnnotation()});
			}
			
			librarian.sendItem(sb);
			
			setActiveWorkzoneMessage = true;
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	


	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Each branch compares the event source by identity against one control, so only the
		// matching branch does anything.
		Object source = event.getSource();
		if(source==flashBlankButton)
		{
			try
			{
				DiskLog.log(LOG_ID+": setting flashing beacons when blank to %b",flashBlankButton.isSelected());
				// The stored "on" or "off" is what setFieldsFromCurrent compares against "on" to
				// restore the checkbox.
				InformationDaemon.setConfiguration("SLT Flash Blank", flashBlankButton.isSelected()?"on":"off");
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
		
		if(source==flashNormalButton)
		{
			try
			{
				DiskLog.log(LOG_ID+": setting flashing beacons when normal to %b",flashNormalButton.isSelected());
				InformationDaemon.setConfiguration("SLT Flash Normal", flashNormalButton.isSelected()?"on":"off");
				// Clearing the flag makes Done rebuild the normal message with or without
				// FlashingBeaconsAnnotation to match the checkbox.
				setNormalMessage = false;
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
		
		if(source==flashWorkzoneButton)
		{
			try
			{
				DiskLog.log(LOG_ID+": setting flashing beacons when inactive workzone to %b",flashWorkzoneButton.isSelected());
				InformationDaemon.setConfiguration("SLT Flash Inactive", flashWorkzoneButton.isSelected()?"on":"off");
				setWorkzoneMessage = false;
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
		
		if(source==flashActiveButton)
		{
			try
			{
				DiskLog.log(LOG_ID+": setting flashing beacons when active workzone to %b",flashActiveButton.isSelected());
				InformationDaemon.setConfiguration("SLT Flash Active", flashActiveButton.isSelected()?"on":"off");
				setActiveWorkzoneMessage = false;
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
		
		if(source==blankButton)
		{
			try
			{
				// The mode values "blank", "normal", "workzone" and "active" are read back in
				// setFieldsFromCurrent; any other value restores as normal.
				InformationDaemon.setConfiguration("SLT Mode", "blank");
				
				DiskLog.log(LOG_ID+": switching to blank mode");
				// Picking a mode points the scheduler at its sequence right away, before Done
				// sends any rebuilt messages.
				scheduler.setDefaultSequence("_blank");
				selectedMessage = true;
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}

		if(source==normalButton)
		{
			try
			{
				InformationDaemon.setConfiguration("SLT Mode", "normal");
				
				DiskLog.log(LOG_ID+": switching to normal mode");
				scheduler.setDefaultSequence("SLT Normal");
				// The flag is set only if the scheduler call succeeds. On failure this catch logs
				// a message without the exception, and Done reapplies the selected mode.
				selectedMessage = true;
			}
			catch (Exception | Error ex)
			{
				Log.info(LOG_ID,"Unable to set speed to normal.");
			}
		}

		if(source==workzoneButton)
		{
			try
			{
				InformationDaemon.setConfiguration("SLT Mode", "workzone");
				
				DiskLog.log(LOG_ID+": switching to workzone mode");
				scheduler.setDefaultSequence("SLT Workzone");
				selectedMessage = true;
			}
			catch (Exception | Error ex)
			{
				Log.info(LOG_ID,"Unable to set speed to workzone.");
			}
		}

		if(source==activeWorkzoneButton)
		{
			try
			{
				InformationDaemon.setConfiguration("SLT Mode", "active");
				DiskLog.log(LOG_ID+": switching to active workzone mode");
				scheduler.setDefaultSequence("SLT Active Workzone");
				selectedMessage = true;
			}
			catch (Exception | Error ex)
			{
				Log.info(LOG_ID,"Unable to set speed to active workzone.");
			}
		}
		
		if(source==mainMenuButton)
		{
			// Leaves this pane for another console pane without sending messages or changing the
			// mode.
			ControlConsole.go(2);
		}
		
		if(source==doneButton)
		{
			// Messages are sent before the default sequence is set, so the sequence selected in
			// this click refers to content sent just before it.
			if(!setNormalMessage)
				defineNormalMessage();
			if(!setWorkzoneMessage)
				defineWorkzoneMessage();
			if(!setActiveWorkzoneMessage) 
				defineActiveWorkzoneMessage();
			// If no mode button was clicked, the radio selection restored from configuration is
			// reapplied. For example, a stored mode of "workzone" leads to setDefaultSequence("SLT
			// Workzone").
			if(!selectedMessage)
			{
				try
				{
					if(blankButton.isSelected())
						scheduler.setDefaultSequence("_blank");
					if(normalButton.isSelected())
						scheduler.setDefaultSequence("SLT Normal");
					if(workzoneButton.isSelected())
						scheduler.setDefaultSequence("SLT Workzone");
					if(activeWorkzoneButton.isSelected())
						scheduler.setDefaultSequence("SLT Active Workzone");
				}
				catch(Exception | Error ex)
				{
					Log.error(LOG_ID,ex);
				}
			}
			// In blank mode the blank checkbox is copied to the "Flashing Beacons" key; speed
			// modes carry beacons only through the annotation on their message.
			if(blankButton.isSelected())
			{
				try
				{
					InformationDaemon.setConfiguration("Flashing Beacons", flashBlankButton.isSelected()?"on":"off");
					Log.info(LOG_ID, "Set Flashing Beacons to %s", (flashBlankButton.isSelected()?"on":"off"));
				}
				catch(Exception | Error ex)
				{
					Log.error(LOG_ID, ex);
				}
			}
			
			// Logout happens even if a send or scheduler call above failed, because each of those
			// failures is caught and logged.
			ControlConsole.logOut();
		}
	}

	@Override
	public void showPane(boolean firstShowing)
	{
		// On first showing, all three flags are cleared so Done sends every message once, and the
		// controls are loaded from configuration. Later showings keep the current state.
		if(firstShowing)
		{
			setNormalMessage = false;
			setWorkzoneMessage = false;
			setActiveWorkzoneMessage = false;
			
			try
			{
				setFieldsFromCurrent();
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
		
		ControlConsole.setCenter(this,null);
		Log.info(LOG_ID,"Should be displaying the Speed Limit Trailer page now!");
	}


	/**
	 * Each speed is parsed in its own try block. A missing value makes Integer.parseInt throw,
	 * which leaves that spinner at its current value without stopping the other loads.
	 */
	private void setFieldsFromCurrent()
	{
	    try
	    {
	    	normalModel.setValue(Integer.parseInt(InformationDaemon.getConfiguration("SLT Normal Speed")));
	    }
	    catch(Exception | Error ex)
	    {
	    	Log.error(LOG_ID,ex);
	    }
	    
	    try
	    {
	    	workzoneModel.setValue(Integer.parseInt(InformationDaemon.getConfiguration("SLT Workzone Speed")));
	    }
	    catch(Exception | Error ex)
	    {
	    	Log.error(LOG_ID,ex);
	    }

	    try
	    {
	    	activeWorkzoneModel.setValue(Integer.parseInt(InformationDaemon.getConfiguration("SLT Active Workzone Speed")));
	    }
	    catch(Exception | Error ex)
	    {
	    	Log.error(LOG_ID,ex);
	    }
	    
	    String mode = InformationDaemon.getConfiguration("SLT Mode");
	    Log.info(LOG_ID,"setFieldsFromCurrent: SLT Mode is: %s",mode);
	    // The checks run from blank to active to workzone, and anything else, including a missing
	    // mode, selects normal.
	    if("blank".equals(mode)) blankButton.setSelected(true);
	    else if("active".equals(mode)) activeWorkzoneButton.setSelected(true);
	    else if("workzone".equals(mode)) workzoneButton.setSelected(true);
	    else normalButton.setSelected(true);
	    
	    // "on".equals accepts a null configuration value and leaves the checkbox unchecked.
	    flashBlankButton.setSelected("on".equals(InformationDaemon.getConfiguration("SLT Flash Blank")));
	    flashNormalButton.setSelected("on".equals(InformationDaemon.getConfiguration("SLT Flash Normal")));
	    flashWorkzoneButton.setSelected("on".equals(InformationDaemon.getConfiguration("SLT Flash Inactive")));
	    flashActiveButton.setSelected("on".equals(InformationDaemon.getConfiguration("SLT Flash Active")));
	}


	/**
	 * Hiding keeps all control state and flags; only the first-showing path in showPane resets
	 * them.
	 */
	@Override
	public void hidePane()
	{
	}

	/**
	 * The pane is its own component, so the console can place it directly.
	 */
	@Override
	public JComponent getJComponent()
	{
		return this;
	}

	/**
	 * Returning false tells the caller the labels were not redone; they stay as TR.get returned
	 * them at construction.
	 */
	@Override
	public boolean switchTextLanguage()
	{
		return false;
	}
	
	/**
	 * Removes both packet handlers from their protocols, which needs librarian and scheduler to be
	 * already set.
	 */
	@Override
	public void dispose()
	{
		librarian.removeListener(librarianPacketHandler);
		scheduler.removeListener(schedulerPacketHandler);
	}
}
