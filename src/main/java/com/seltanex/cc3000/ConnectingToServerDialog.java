/*
 * Shows an undecorated, non-modal splash window that follows a connection through three stages,
 * with a caption for the current stage and a row of three dots over a background image. A
 * repeating 300 ms timer toggles flashOn so the current stage's dot blinks. setProgress stores the
 * stage and, once it reaches PROGRESS_DONE, stops the blinking and starts a one-shot 200 ms timer
 * whose firing disposes the window. Both timers report to one actionPerformed, which tells them
 * apart by event source.
 */
package com.seltanex.cc3000;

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

/**
 * A simple class for prominently displaying connection progress for CMS
 * connections.
 */
public class ConnectingToServerDialog implements ActionListener {
	private JDialog dialog;

	private final class Display extends JComponent {
		
		private static final long serialVersionUID = 1L;

		private final Icon background  = EasyIcon.getIcon("images/command_center_splashscreen.png");

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(background.getIconWidth(), background.getIconHeight());
		}
		
		@Override
		public void paintComponent(Graphics gr) {
			Graphics2D g = (Graphics2D) gr.create();
			
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		            RenderingHints.VALUE_ANTIALIAS_ON
		        	);
			
			g.setFont(g.getFont().deriveFont(Font.BOLD, 18f));
			FontMetrics fm = g.getFontMetrics();
			
			int width = getWidth();
			int height = getHeight();
			
			// Background
			
			background.paintIcon(this, gr, 0, 0);
			
			// Messages
			g.setColor(Color.white);
			// The caption sits three text lines above the bottom edge, with the dots one line
			// lower. At PROGRESS_DONE no caption is drawn, since 3 is past the last label, and
			// only the starting stage appends the server name.
			int y = height - 3 * fm.getHeight();
			if (progress < LABELS.length) {
				String text = (progress > PROGRESS_STARTING ? LABELS[progress] : LABELS[progress] + " " + serverLabel);
				int w = fm.stringWidth(text);
				int x = (width - w) / 2;
				g.drawString(text, x, y);
			}
			
			// Dots
			
			y += fm.getHeight();
			
			// The dots' left edges are at width/2 - 30, width/2 and width/2 + 30. A stage's dot is
			// solid once progress passes it and blinks while progress equals it; at
			// PROGRESS_AUTHENTICATING the first is solid, the second blinks and the third is an
			// outline.
			if (progress > PROGRESS_STARTING || flashOn) {
				g.fillOval(width / 2 - 30, y, 10, 10);
			} else {
				g.drawOval(width / 2 - 30, y, 10, 10);
			}
			
			if (progress > PROGRESS_AUTHENTICATING 
					|| (progress == PROGRESS_AUTHENTICATING && flashOn)) {
				
				g.fillOval(width / 2, y, 10, 10);
			} else {
				g.drawOval(width / 2, y, 10, 10);
			}
			
			if (progress > PROGRESS_GETTING_INFO || (progress == PROGRESS_GETTING_INFO && flashOn)) {
				g.fillOval(width / 2 + 30, y, 10, 10);
			} else {
				g.drawOval(width / 2 + 30, y, 10, 10);
			}
		}
	}
	
	private Display display;

	Timer timer,stopTimer;
	boolean flashOn = false;
		
	public final static int PROGRESS_STARTING = 0;
	public final static int PROGRESS_AUTHENTICATING = 1;
	public final static int PROGRESS_GETTING_INFO = 2;
	public final static int PROGRESS_DONE = 3;

	volatile int progress = PROGRESS_STARTING;
	private volatile String serverLabel = "Server";
	
	private final String[] LABELS = { TR.get("Connecting to"), TR.get("Authenticating"), TR.get("Getting Unit Information") };
	
	private static final int CIRCLE_SPACE = 30;
	private static final int CIRCLE_DIAMETER = 10;
	
	public ConnectingToServerDialog() {
		// A null owner with modal false gives a free-standing window, so showStatus returns at
		// once instead of blocking.
		dialog = new JDialog((Dialog) null, false);
		
		dialog.setUndecorated(true);
		dialog.setLocationRelativeTo(null); // Center on screen.
			
		dialog.setContentPane(display = new Display());
	
		timer = new Timer(300, this);
		timer.setRepeats(true);
		
		stopTimer  = new Timer(200, this);
		stopTimer.setRepeats(false);
		stopTimer.setInitialDelay(200);
	}
	
	public void showStatus() {
		progress = PROGRESS_STARTING;
		timer.start();
		dialog.pack();
		System.out.println("Set visible!"); // DEBUG
		dialog.setVisible(true);
		// paintImmediately draws in the calling thread instead of queuing a repaint; the rectangle
		// is clipped to the component, so all of it is painted.
		display.paintImmediately(0, 0, 5000, 5000); // Large so far that it should be off-screen.
	}
	
	public void setLabel(String label) {
		this.serverLabel = label;
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
		display.repaint();
		
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				// Runs later on the Swing event thread, where the timers are stopped and started,
				// and rereads progress, so it acts only if the stage is still PROGRESS_DONE by
				// then.
				if (ConnectingToServerDialog.this.progress == PROGRESS_DONE) {
					timer.stop();
					display.repaint();
					stopTimer.start();
				}
			}
		});
		
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		
		if(source == timer) {
			flashOn = !flashOn;
			display.repaint();
		}
		
		if (source == stopTimer) {
			dialog.dispose();
		}
		
	}
}
