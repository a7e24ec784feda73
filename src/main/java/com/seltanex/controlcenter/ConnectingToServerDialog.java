/*
 * Shows an undecorated splash window that reports connection progress in three stages, each with a
 * label and a row of three dots. A repeating 300 ms timer flips flashOn so the current stage's dot
 * blinks. setProgress(PROGRESS_DONE) stops the blinking and starts a one-shot timer that disposes
 * the window 200 ms later. Callers set the label, call showStatus, and then report each stage;
 * progress and serverLabel are volatile, and the DONE check is posted with invokeLater, so
 * setProgress can be called off the event thread.
 */
package com.seltanex.controlcenter;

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
    /**
     * The first three values index LABELS. PROGRESS_DONE equals LABELS.length, so once done no
     * label is drawn and all three dots are filled.
     */
    public static final int PROGRESS_STARTING = 0;
    public static final int PROGRESS_AUTHENTICATING = 1;
    public static final int PROGRESS_GETTING_INFO = 2;
    public static final int PROGRESS_DONE = 3;
    
    
    private JDialog dialog;
    private Display display;
    Timer timer;
    Timer stopTimer;
    
    /**
     * While a stage is current, its dot is hollow when this is false and filled when it is true;
     * dots of earlier stages stay filled and dots of later stages stay hollow.
     */
    boolean flashOn = false;
    
    volatile int progress = PROGRESS_STARTING;
    
    private volatile String serverLabel = "Server";
    
    /**
     * Translated once per instance, when the instance is created.
     */
    private final String[] LABELS = { TR.get("Connecting to"), TR.get("Authenticating"), TR.get("Getting Unit Information") };
    
    /**
     * Horizontal offset between dot left edges: the dots sit at width/2 - 30, width/2 and width/2
     * + 30.
     */
    private static final int CIRCLE_SPACE = 30;
    
    private static final int CIRCLE_DIAMETER = 10;
    
    public ConnectingToServerDialog()
    {
	// Null owner and non-modal, so showStatus returns right after showing the window.
	dialog = new JDialog((Dialog) null, false);
	dialog.setUndecorated(true);
	dialog.setLocationRelativeTo(null);
	dialog.setContentPane(display = new Display());
	
	
	// Each tick reaches actionPerformed, which toggles flashOn and repaints.
	timer = new Timer(300, this);
	timer.setRepeats(true);
	
	
	stopTimer = new Timer(200, this);
	stopTimer.setRepeats(false);
	// Fires once, 200 ms after start.
	stopTimer.setInitialDelay(200);
	
    }
    
    public void showStatus()
    {
	// Resets the stage so the window always opens on the first label.
	progress = PROGRESS_STARTING;
	timer.start();
	dialog.pack();
	System.out.println("Set visible!");
	dialog.setVisible(true);

	// Paints synchronously instead of waiting for a queued repaint; the oversized rectangle is
	// clipped to the component, so the whole display is drawn.
	display.paintImmediately(0, 0, 5000, 5000);
    }

    
    public void setLabel(String label)
    {
	this.serverLabel = label;
    }
    
    public void setProgress(int newProgress)
    {
	// Written before the repaint so the next paint sees the new stage.
	progress = newProgress;
	display.repaint();
	
	// Runs on the event thread, where the timers and dispose live; progress is read again here, so
	// a later setProgress with another value can overtake DONE and skip the stop.
	SwingUtilities.invokeLater(new Runnable() {
	    @Override
	    public void run()
	    {
		if(progress == PROGRESS_DONE)
		{
		    timer.stop();
		    display.repaint();
		    // The delay leaves the all-filled state on screen briefly before the window closes.
		    stopTimer.start();
		}		
	    }});
    }
    
    
    
    @Override
    public void actionPerformed(ActionEvent ev)
    {
	// Both timers share this listener, so the event source decides the action.
	Object source = ev.getSource();
	
	if(source == timer)
	{
	    flashOn = !flashOn;
	    display.repaint();
	}
	
	if(source == stopTimer)
	{
	    dialog.dispose();
	}
    }
    
    
    
    private final class Display extends JComponent
    {
	private static final long serialVersionUID = 1L;
	
        /**
         * Its size becomes the preferred size, so pack fits the window to the image.
         */
        private final Icon background = EasyIcon.getIcon("images/command_center_splashscreen.png");
	
	
	@Override
	public Dimension getPreferredSize()
	{
	    return new Dimension(background.getIconWidth(), background.getIconHeight());
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
	    // Works on a copy so the font and hint changes do not leak; the background is painted
	    // through the original g.
	    Graphics2D g2 = (Graphics2D)g.create();
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    g2.setFont(g2.getFont().deriveFont(Font.BOLD, 18.0f));
	    FontMetrics fm = g2.getFontMetrics();
	    
	    int width = getWidth();
	    int height = getHeight();

	    
	    background.paintIcon(this, g, 0, 0);
	    
	    
	    g2.setColor(Color.white);
	    String s;
	    int w;
	    int x, y;
	    
	    // Label baseline sits three font heights above the bottom and the dots one line lower; for
	    // example, height 300 and font height 24 put the baseline at 228 and the dot tops at 252.
	    y = height - 3 * fm.getHeight();
	    
	    if(progress < LABELS.length)
	    {
		// Only the first stage appends the server name, giving LABELS[0] + " " + serverLabel.
		s = progress > 0 ? LABELS[progress] : LABELS[progress] + " " + serverLabel;
		w = fm.stringWidth(s);
		x = (width - w) / 2;
		g2.drawString(s, x, y);
	    }
	    
	    y += fm.getHeight();
	    
	    // The first dot is hollow only during stage 0 while flashOn is false.
	    if(progress <= PROGRESS_STARTING && !flashOn)
	    {
		g2.drawOval(width / 2 - CIRCLE_SPACE, y, CIRCLE_DIAMETER, CIRCLE_DIAMETER);
	    }
	    else
		g2.fillOval(width / 2 - CIRCLE_SPACE, y, CIRCLE_DIAMETER, CIRCLE_DIAMETER);
	    
	    // && binds tighter than ||: the second dot is hollow before stage 1, blinks during stage 1
	    // and is filled afterwards.
	    if(progress <= PROGRESS_STARTING || progress == PROGRESS_AUTHENTICATING && !flashOn)
	    {
		g2.drawOval(width / 2, y, CIRCLE_DIAMETER, CIRCLE_DIAMETER);
	    }
	    else
		g2.fillOval(width / 2, y, CIRCLE_DIAMETER, CIRCLE_DIAMETER);
	    
	    // Same pattern for the third dot, which blinks during PROGRESS_GETTING_INFO.
	    if(progress <= PROGRESS_AUTHENTICATING || progress == PROGRESS_GETTING_INFO && !flashOn)
	    {
		g2.drawOval(width / 2 + CIRCLE_SPACE, y, CIRCLE_DIAMETER, CIRCLE_DIAMETER);
	    }
	    else
		g2.fillOval(width / 2 + CIRCLE_SPACE, y, CIRCLE_DIAMETER, CIRCLE_DIAMETER);
	}
    };
}
