/*
 * Shows an undecorated splash dialog while a server connection passes through three stages,
 * drawing a text line and three circles over a background image. Callers start with showStatus,
 * then call setLabel and setProgress, possibly from other threads: both write volatile fields and
 * hand the repaint to the Swing event thread. A repeating 300 ms timer toggles flashOn so the
 * circle for the current stage blinks. Reaching PROGRESS_DONE stops that timer and starts a
 * one-shot 200 ms timer whose tick disposes the dialog.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.EasyIcon;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ConnectingToServerDialog implements ActionListener
{
	public static final int PROGRESS_STARTING = 0;
	public static final int PROGRESS_AUTHENTICATING = 1;
	public static final int PROGRESS_GETTING_INFO = 2;
	public static final int PROGRESS_DONE = 3;

	private final JDialog dialog;
	private Display display;
	
	Timer timer;
	Timer stopTimer;
	
	boolean flashOn = false;

	/**
	 * Takes the PROGRESS_ constants; values 0 to 2 index LABELS, and at PROGRESS_DONE no text line
	 * is drawn.
	 */
	volatile int progress = PROGRESS_STARTING;
	private volatile String serverLabel = "Server";
	/**
	 * One entry per stage before PROGRESS_DONE, in the same order as the PROGRESS_ constants.
	 */
	private final String[] LABELS = {
		TR.get("Connecting to"),
		TR.get("Authenticating"),
		TR.get("Getting Unit Information"),
	};

	/**
	 * Horizontal distance between circle left edges; the three circles start at width/2 - 30,
	 * width/2 and width/2 + 30.
	 */
	private static final int CIRCLE_SPACE = 30;
	private static final int CIRCLE_DIAMETER = 10;
	
	public ConnectingToServerDialog()
	{
		dialog = new JDialog((Dialog) null, false);
		dialog.setUndecorated(true); // We don't want a window border.
		dialog.setLocationRelativeTo(null);
		dialog.setContentPane(display = new Display());
		
		timer = new Timer(300, this);
		timer.setRepeats(true); // Keep toggling
		stopTimer = new Timer(200, this);
		stopTimer.setRepeats(false);
		stopTimer.setInitialDelay(200);
	}

	public void showStatus()
	{
		// Reset so a reused dialog starts again from the first stage.
		progress = PROGRESS_STARTING;
		timer.start();
		
		dialog.pack();
		dialog.setVisible(true);
		// Paints at once instead of through the event queue, so the dialog shows its content
		// before showStatus returns; the region is 5000 by 5000 from the origin.
		display.paintImmediately(0, 0, 5000, 5000);
	}

	public void setLabel(String label)
	{
		serverLabel = label;
		SwingUtilities.invokeLater(display::repaint);
	}
	
	public void setProgress(int progress)
	{
		this.progress = progress;
		SwingUtilities.invokeLater(() -> {
			display.repaint();
			// Reads the field again inside the event-thread task, so the latest value decides
			// whether to stop.
			if (this.progress == PROGRESS_DONE)
			{
				timer.stop();
				display.repaint();
				stopTimer.start();
			}
		});
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		if (source == timer)
		{
			flashOn = !flashOn;
			display.repaint();
		}
		// Checked separately from the flash timer; the one-shot tick closes the dialog after the
		// final paint.
		if (source == stopTimer)
			dialog.dispose();
	}

	private final class Display extends JComponent
	{
		private static final long serialVersionUID = 1L;
		private final Icon background = CommandCenter.SMARTZONE ? EasyIcon.getIcon("images/smartzone_splashscreen.png") : EasyIcon.getIcon("images/command_center_splashscreen.png");

		@Override
		public Dimension getPreferredSize()
		{
			return new Dimension(background.getIconWidth(), background.getIconHeight());
		}

		@Override
		public void paintComponent(Graphics gr)
		{
			Graphics2D g = (Graphics2D)gr.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setFont(g.getFont().deriveFont(Font.BOLD, 18f));
			FontMetrics fm = g.getFontMetrics();

			int width = getWidth();
			int height = getHeight();
			background.paintIcon(this, gr, 0, 0);
			g.setColor(Color.white);

			// The status line sits three text lines above the bottom edge.
			int y = height - 3 * fm.getHeight();

			if(progress < LABELS.length)
			{
				// Only the first stage appends the server label: LABELS[0], a space, then
				// serverLabel.
				final String text = progress > 0 ? LABELS[progress] : LABELS[progress]+" "+serverLabel;
				int w = fm.stringWidth(text);
				int x = (width - w) / 2;
				g.drawString(text, x, y);
			}

			// Moves down one text line for the row of circles.
			y += fm.getHeight();

			// The circles representing the parts of the login sequence. A block
			// indicates the parts we've completed, and the part we're currently
			// doing toggles between a filled block and an empty one.
			if(progress>PROGRESS_STARTING || flashOn)
				g.fillOval(width/2-CIRCLE_SPACE, y, CIRCLE_DIAMETER, CIRCLE_DIAMETER);
			else
				g.drawOval(width/2-CIRCLE_SPACE, y, CIRCLE_DIAMETER, CIRCLE_DIAMETER);

			// With progress 1, the first circle is filled, this one blinks and the third is drawn
			// as an outline.
			if(progress>PROGRESS_AUTHENTICATING || (progress==PROGRESS_AUTHENTICATING && flashOn) )
				g.fillOval(width/2, y, CIRCLE_DIAMETER, CIRCLE_DIAMETER);
			else
				g.drawOval(width/2, y, CIRCLE_DIAMETER, CIRCLE_DIAMETER);

			if(progress>PROGRESS_GETTING_INFO || (progress==PROGRESS_GETTING_INFO && flashOn))
				g.fillOval(width/2+CIRCLE_SPACE, y, CIRCLE_DIAMETER, CIRCLE_DIAMETER);
			else
				g.drawOval(width/2+CIRCLE_SPACE, y, CIRCLE_DIAMETER, CIRCLE_DIAMETER);
		}
	}
}
