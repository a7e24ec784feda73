/*
 * A Swing confirmation pane lets the operator choose how a sequence title becomes active in the
 * scheduler: as the override sequence, as the default sequence, or not at all. The caller stores
 * the title with setSchedule, then showPane writes that title into the prompt and places the pane
 * in the console's center. Each button click reaches actionPerformed, which updates the first
 * display driver's scheduler, broadcasts a matching packet through the first scheduler server,
 * saves the schedules and returns to the previous screen. An IOException is reported through the
 * media fetcher instead, and the pane stays up.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.gui.TR;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class SetOverrideSchedulePane extends JPanel implements ControlPane, ActionListener
	{
	private static final long	serialVersionUID	= 1L;

	private final MediaFetcher	mediaFetcher;

	/**
	 * actionPerformed matches the event source against these three references by identity to pick
	 * a branch.
	 */
	JButton	noButton, yesButton, cancelButton;

	private final JTextArea info;

	/**
	 * The same title is read by showPane for the prompt and by actionPerformed for the scheduler
	 * call and the packet; it stays null until setSchedule runs.
	 */
	private String sequenceTitle = null;

	public SetOverrideSchedulePane(MediaFetcher m)
		{
		this.mediaFetcher = m;

		setOpaque(true);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		// showPane replaces this text each time it runs, so this wording is seen only if the pane
		// is displayed without showPane.
		info = new JTextArea(TR.get("This system's Scheduler contains Schedules and/or Events. Would you like to put the sign into Override Mode, so that the message \"Example Message Title\" is displayed continuously, overriding all Schedules and Events? If you select \"Set as Override\", this message will be the override message until it is changed or cleared. If you select \"Set as Default\", the message will be set as the default message, and the currently active schedule will be displayed for the schedule's duration. Cancel, of course, calls the whole thing off."));
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		// With no highlighter, text in the read-only area cannot be visibly selected.
		info.setHighlighter(null);
		info.setAlignmentX(CENTER_ALIGNMENT);
		info.setMargin(new Insets(2, 6, 2, 6));
		// The minimum height keeps room for the wrapped prompt, and the minimum width matches the
		// console screen.
		info.setMinimumSize(new Dimension(ControlConsole.screenDimension.width, 210));
		add(info);

		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
		JButton button;

		add(Box.createVerticalStrut(16));
		add(bp);
		// The leading glue pushes the buttons to the right, in the order Cancel, Set as Override,
		// Set as Default.
		bp.add(Box.createHorizontalGlue());

		button = cancelButton = new JButton(TR.get("Cancel"));
		button.setMargin(ControlConsole.buttonMargins);
		button.setBackground(ControlConsole.CANCEL_COLOR);
		bp.add(button);
		button.addActionListener(this);
		bp.add(Box.createHorizontalStrut(14));

		button = yesButton = new JButton(TR.get("Set as Override"));
		button.setMargin(ControlConsole.buttonMargins);
		button.setBackground(ControlConsole.CANCEL_COLOR);
		bp.add(button);
		button.addActionListener(this);
		bp.add(Box.createHorizontalStrut(14));

		button = noButton = new JButton(TR.get("Set as Default"));
		button.setMargin(ControlConsole.buttonMargins);
		button.setBackground(ControlConsole.OK_COLOR);
		bp.add(button);
		button.addActionListener(this);
		}

	@Override
	public void actionPerformed(ActionEvent ev)
		{
		Object source = ev.getSource();

		// The steps run as update scheduler, broadcast, then save; if an IOException is thrown,
		// the later steps and goBack are skipped, but any earlier steps have already taken effect.
		if(source == yesButton)
			{
			try
				{
				ControlConsole.log("Setting override message to %s", sequenceTitle);
				DisplayController.dc.displayDrivers[0].getScheduler().setOverrideSequence(sequenceTitle);
				DisplayController.dc.schedulerServers[0].sendToAll(new SchedulerOverrideSequencePacket(sequenceTitle));
				DisplayController.dc.displayDrivers[0].getScheduler().storeSchedules();
				ControlConsole.goBack();
				}
			catch(IOException ex)
				{
				mediaFetcher.showText(TR.get("Unable to save Override Message:") + " " + ex);
				}
			}

		// This branch follows the same order as the override branch, but sets the default sequence
		// and sends a SchedulerSequencePacket.
		if(source == noButton)
			{
			try
				{
				ControlConsole.log("Setting default message to %s", sequenceTitle);
				DisplayController.dc.displayDrivers[0].getScheduler().setDefaultSequence(sequenceTitle);
				DisplayController.dc.schedulerServers[0].sendToAll(new SchedulerSequencePacket(sequenceTitle));
				DisplayController.dc.displayDrivers[0].getScheduler().storeSchedules();
				ControlConsole.goBack();
				}
			catch(IOException ex)
				{
				mediaFetcher.showText(TR.get("Unable to save Default Message:") + " " + ex);
				}
			}

		// Cancel leaves the scheduler unchanged.
		if(source == cancelButton)
			{
			ControlConsole.goBack();
			}
		}


	/**
	 * Only the field is updated; the visible prompt changes on the next showPane.
	 */
	public void setSchedule(String sequenceTitle)
		{
		this.sequenceTitle = sequenceTitle;
		}


	@Override
	public void showPane(boolean forward)
		{
		// The second lookup receives both literals joined into one key, because the inner
		// concatenation runs before TR.get is called.
		info.setText(TR.get("This system's Scheduler contains Schedules and/or Events. Would you like to put the sign into Override Mode, so that the message") + " \"" + sequenceTitle + "\" " + TR.get("is displayed on the sign panel continuously, overriding all Schedules and Events?" + " If you select \"Set as Override\", this message will be the Override Message until it is changed or cleared. If you select \"Set as Default\", this message will be set as the Default Message, and all Schedules and/or Events will take priority. Cancel returns you to the previous screen."));
		ControlConsole.setCenter(this,null);
		}


	@Override
	public void hidePane()
		{
		}


	@Override
	public JComponent getJComponent()
		{
		return this;
		}


	@Override
	public boolean switchTextLanguage()
		{
		return false;
		}


	@Override
	public void dispose()
		{
		System.out.println("FIXME: implement " + getClass() + ".dispose()!");
		}
	}
