/*
 * Clears the display's override message when the pane is shown, then shows a confirmation text
 * with a single OK button that returns to the previous pane. The clearing runs in showPane, not in
 * a button handler, so every visit to this pane clears the override again. Only the first display
 * driver's scheduler and the first scheduler server are touched.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.gui.TR;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Clears the override sequence schedule
 */


public class ClearOverrideSchedulePane extends JPanel implements ControlPane, ActionListener
{
    private MediaFetcher mediaFetcher;
	JButton okButton;
	JButton cancelButton;

	JTextArea info;
	
	public ClearOverrideSchedulePane(MediaFetcher m)
	{
		mediaFetcher = m;

		setOpaque(true);

		JPanel panel = this;
		panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
	
		// The confirmation text is read-only and wraps at word boundaries to fit the pane width.
		info = new JTextArea(TR.get("The Override Message has been cleared. The Default Message will now be displayed unless Schedules and/or Events take priority."));
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		// A null highlighter stops selected text from being shown highlighted.
		info.setHighlighter(null);
		info.setAlignmentX(Component.CENTER_ALIGNMENT);
		info.setMargin( new Insets(2,6,2,6));
		panel.add(info);
	
		panel.add(Box.createVerticalGlue());

    JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp,BoxLayout.LINE_AXIS));
		panel.add(Box.createVerticalGlue());
		panel.add(bp);
		bp.add(Box.createHorizontalGlue());

		AbstractButton button = okButton = new JButton(TR.get("OK"));
		button.setMargin(ControlConsole.buttonMargins);
		button.setBackground(ControlConsole.OK_COLOR);
		bp.add(button);
		button.addActionListener(this);
    bp.add(Box.createHorizontalGlue());
    
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Event handling
	//
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	 
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		if (source == cancelButton)
		{ 	
			ControlConsole.goBack();
		}

		if (source == okButton)
		{
			ControlConsole.goBack();
		}
	}

	public void showPane(boolean forward)
	{
		try
		{
			// The steps run in order: the in-memory override is cleared, the schedules are stored,
			// and connected scheduler clients are sent an empty override packet. The pane is
			// placed on screen only after all three succeed.
			DisplayController.dc.displayDrivers[0].getScheduler().setOverrideSequence(null);
			DisplayController.dc.displayDrivers[0].getScheduler().storeSchedules();
			DisplayController.dc.schedulerServers[0].sendToAll(new SchedulerOverrideSequencePacket(""));
			ControlConsole.setCenter(this,null);
		}
		catch (Exception ex)
		{
			// On any exception the remaining steps are skipped and the pane is not shown, so
			// earlier steps may already have taken effect. The error text is shown through the
			// MediaFetcher instead.
			mediaFetcher.showText(TR.get("Unable to clear Override Message:") + " " + ex);
		}
	}
	
	public void hidePane() { };

	public JComponent getJComponent() { return this; }
	public boolean switchTextLanguage() 
	{
		// Reloads the message through TR and returns true, unlike the other panes in this package
		// that return false.
		info.setText(TR.get("The override sequence has been cleared. Normal operations have been resumed."));
		return true;
	}
	
	@Override
	public void dispose()
	{
		System.out.println("FIXME: implement " + this.getClass() + ".dispose()!");
	}
}
