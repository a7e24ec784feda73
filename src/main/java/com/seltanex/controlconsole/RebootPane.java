/*
 * Shows a restart notice with a "Reboot Controller" button and, once that button is pressed, shows
 * a progress display while the controller goes down. Pressing the button calls
 * Watchdog.rebootMachine, puts up temporary text, and starts a 100 ms Swing timer. The timer
 * reports back to this same actionPerformed, which advances the progress display on each tick.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.Watchdog;
import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * Tells the user that the controller has to be restarted and offers a button
 * which reboots it.
 */
public class RebootPane extends JPanel implements ControlPane, ActionListener 
{
	private static final long serialVersionUID = 1L;
	
	private MediaFetcher mediaFetcher;
	
	JButton okButton;
    JButton cancelButton;
	
    JTextArea message;
    
    private Timer progressTimer;
    
    /**
     * Tick counter for the progress display. It goes up by one per timer tick and stops at 120, so
     * at 100 ms per tick it runs for about 12 seconds.
     */
    private int progress = 0;

    public RebootPane(MediaFetcher mediaFetcher)
    {
        this.mediaFetcher = mediaFetcher;
        
        setOpaque(true);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        message = new JTextArea(TR.get("The operation which you just performed requires the controller to be restarted. Please turn the power off and then back on again, or press the button below."));
        message.setEditable(false);
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        // Centres the text horizontally inside the Y-axis BoxLayout.
        message.setAlignmentX(0.5f);
        message.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
        message.setMargin(new Insets(4,8,4,8));
        add(message);
        add(Box.createVerticalStrut(16));
        
        
        okButton = new JButton(TR.get("Reboot Controller"));
        okButton.setMargin(ControlConsole.buttonMargins);
        okButton.addActionListener(this);
        add(okButton);
        
        add(Box.createVerticalStrut(32));
        
    }

    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        
        if ( source == cancelButton )
            ControlConsole.goBack();
        
        if ( source == okButton )
        {
        	Watchdog.rebootMachine();
            
            mediaFetcher.showTemporaryText(TR.get("Rebooting the controller. Please stand by."));
            
            mediaFetcher.initializeProgressDisplay(TR.get("Rebooting Controller..."), 40);
        	
            // The timer's listener is this pane, so each tick comes back in as an event whose
            // source is progressTimer. The timer is never stopped here; once progress reaches 120,
            // further ticks do nothing.
            progressTimer = new Timer(100, this);
            progressTimer.start();
        }
        
        if ( source == progressTimer )
        {
        	if ( progress < 120 )
        	{
        		mediaFetcher.displayProgress(++progress);
        	}
        }

    }
    
    
    public void showPane(boolean forward)
    {
        ControlConsole.setCenter(this, null);
        // Turns off automatic logout when the pane is shown; hidePane does nothing, so logout is
        // not turned back on here.
        ControlConsole.disableAutoLogout();
    }


    public void hidePane() { }
    
    
    public JComponent getJComponent()
    {
        return this;
    }
    
    
    public boolean switchTextLanguage()
    {
        return false;
    }


	public void dispose() {
		
	}

}
