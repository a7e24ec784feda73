/*
 * Shows a power icon above Off and On buttons, with a Finished button below that returns to the
 * previous pane. Off records the title of the first display driver's default sequence, unless it
 * is already "_blank", then makes "_blank" the default and switches the sign off through
 * ControlConsole.scheduler. On switches the sign back on and restores the recorded title only
 * while the default is still blank or absent. The recorded title is the only state the two buttons
 * share, and any IOException from either is shown as text through the media fetcher.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.util.ControlPane;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Pane for turning the sign on and off. */

public class SignShutdownPane extends JPanel implements ControlPane, ActionListener
{
	/**
	 * Used only to show the error text when a power change fails.
	 */
	private MediaFetcher mediaFetcher;
	private SchedulerProtocol scheduler;
	
	private JButton offButton;
	private JButton onButton;
	private JButton okButton;
	private JButton cancelButton;
	/** The default sequence that Off replaced with "_blank", for On to bring back. */
	private String defaultBeforeOff;
	
	/**
	 * Builds the pane top to bottom: the power icon, a row holding Off and On centred between
	 * glue, then the Finished row.
	 */
	public SignShutdownPane(MediaFetcher fetcher)
	{
		mediaFetcher = fetcher;
		
		final JPanel panel = this;
		
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		
		final JLabel powerLabel = new JLabel(EasyIcon.getIcon("images/power.png"));
		powerLabel.setAlignmentX(0.5f);
		panel.add(powerLabel);
		
		JButton button;
		
		final JPanel p = new JPanel();
		panel.add(p);
		p.setAlignmentX(0.5f);
		
		p.add(Box.createHorizontalGlue());
		
		// Add the Off button.
		button = offButton = new JButton(TR.get("Off"),
				EasyIcon.getIcon("images/power_off.png"));
		button.setForeground( Color.red );
		button.setVerticalTextPosition( SwingConstants.BOTTOM );
		button.setHorizontalTextPosition( SwingConstants.CENTER );
		button.addActionListener( this );
		button.setMargin( ControlConsole.buttonMargins );
		p.add(button);
		
		p.add(Box.createHorizontalStrut(40));
		
		// Add the On button.
		button = onButton = new JButton(TR.get("On"),
				EasyIcon.getIcon("images/power_on.png"));
		button.setForeground( Color.green);
		button.setVerticalTextPosition( SwingConstants.BOTTOM );
		button.setHorizontalTextPosition( SwingConstants.CENTER );
		button.addActionListener( this );
		button.setMargin( ControlConsole.buttonMargins );
		p.add(button);
		
		p.add(Box.createHorizontalGlue());
		
		final JPanel bp = new JPanel();
		bp.setAlignmentX(0.5f);
		bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
		
		// The vertical glue takes up the spare height, so the Finished row sits at the bottom of
		// the pane.
		panel.add(Box.createVerticalGlue());
		panel.add(bp);
		
		bp.add(Box.createHorizontalGlue());
		button = okButton = new JButton(TR.get("Finished"));
		bp.add(button);
		button.addActionListener(this);
		bp.add(Box.createHorizontalStrut(8));
	}
		
	public void actionPerformed( ActionEvent ev )
	{
		Object source = ev.getSource();
		
		// Turn sign off
		if (source == offButton) {
			try {
				Sequence current = DisplayController.dc.displayDrivers[0].getScheduler().getDefaultSequence();
				// Skipping "_blank" keeps a second press of Off from overwriting the real title
				// with the blank one, which On would then have nothing useful to restore.
				if (current != null && !"_blank".equals(current.getTitle()))
					defaultBeforeOff = current.getTitle();
				ControlConsole.scheduler.setDefaultSequence("_blank");
				ControlConsole.scheduler.setSignOn(false);
			}
			catch(IOException ex) {
				mediaFetcher.showText(TR.get("Unable to set power status: ") + ex);
				ex.printStackTrace();
			}
		}
		
		// Turn on sign
		if (source == onButton) {
			try {
				// Switches the sign back on and brings back the default sequence that Off blanked,
				// unless another one has been set since.
				ControlConsole.scheduler.setSignOn(true);
				Sequence current = DisplayController.dc.displayDrivers[0].getScheduler().getDefaultSequence();
				if (defaultBeforeOff != null && (current == null || "_blank".equals(current.getTitle())))
					ControlConsole.scheduler.setDefaultSequence(defaultBeforeOff);
				// Cleared even when nothing was restored, so a later On with no Off before it
				// cannot reapply an old title.
				defaultBeforeOff = null;
			}
			catch(IOException ex) {
				mediaFetcher.showText(TR.get("Unable to set power status: ") + ex);
				ex.printStackTrace();
			}
		}
		
		// Cancel (the button is never created)
		if ( source == cancelButton )
		{
			ControlConsole.goBack();
		}
		
		// "OK" and go back
		if ( source == okButton )
		{
			ControlConsole.goBack();
		}
		

	}

	
	/**
	 * Only places this pane in the console's centre; no sign state is read, and forward makes no
	 * difference.
	 */
	public void showPane(boolean forward)
	{
		ControlConsole.setCenter( this, null );
	}
	
	public void hidePane()
	{
	}

	public void dispose()
	{
	}

	public JComponent getJComponent() { return( this ); }

	/**
	 * Returning false leaves every label and button text in the language that was active when the
	 * pane was built.
	 */
	public boolean switchTextLanguage() {
		//not implemented
		return false;
	}
}
