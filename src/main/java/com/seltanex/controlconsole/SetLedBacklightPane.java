/*
 * Confirmation screen for LED backlight mode. Showing it sets backlight level 6 and starts a
 * one-second timer. Pressing the green button stores "Use Backlight Levels" as true and goes back.
 * If the countdown runs out, it sets level 10 and goes back without saving. One actionPerformed
 * serves both the button and the timer, telling them apart by event source.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.Timer;

public class SetLedBacklightPane extends JPanel implements ControlPane, ActionListener {

    private MediaFetcher mediaFetcher;
    private JButton okButton;
    private JButton cancelButton;
    private JLabel timerLabel;
    private Timer okTimer;
    private JTextArea info;
    /**
     * Seconds left; showPane resets it to 14 each time.
     */
    private int timeLeft=15;

    private String infoText = TR.get("If you press the green button, the Backlight configuration will be saved "
			+"to use the LED backlight auto-dimming feature. If you do nothing, the interface will "
			+"automatically revert to the CCFL-compatible backlight mode without auto-dimming in 15 "
			+"seconds. If you are not absolutely certain that you have an LED backlight, please DO NOT "
			+"PRESS THE GREEN BUTTON, and let this revert to the CCFL-compatible mode.");
    
    public SetLedBacklightPane(MediaFetcher m) {
	mediaFetcher = m;
	setOpaque(true);

	JPanel panel = this;

	panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
	JPanel bp = new JPanel();
	bp.setLayout(new BoxLayout(bp,BoxLayout.LINE_AXIS));
	panel.add(Box.createVerticalGlue());
	panel.add(bp);
	okButton = new JButton(TR.get("Save Backlight State"));
	okButton.setBackground(ControlConsole.OK_COLOR);
	bp.add(okButton);
	okButton.addActionListener(this);

	bp.add(Box.createHorizontalGlue());

	info = new JTextArea(TR.get(infoText));
	info.setEditable(false);
	info.setLineWrap(true);
	info.setWrapStyleWord(true);
	info.setAlignmentX(0.5f);
	info.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
	info.setMargin(new Insets(4,8,4,8));
	info.setAlignmentX(0.5f);
	panel.add(info);
	panel.add(Box.createVerticalGlue());

	panel.add(Box.createVerticalStrut(16));
	panel.add(timerLabel = new JLabel(TR.get("Restoring in 15...")));
	timerLabel.setAlignmentX(0.5f);
	timerLabel.setHorizontalAlignment(JLabel.CENTER);
	
	panel.add(Box.createVerticalStrut(16));
	
	panel.add(Box.createVerticalGlue());
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
	
	Object source = ev.getSource();
	
	if(source == okButton) {
	    // If saving throws, the timer is never stopped, so the countdown still runs out and
	    // reverts.
	    try {
		InformationDaemon.setConfiguration("Use Backlight Levels", "true");
		// okTimer is created only in showPane, so this relies on the pane having been shown first.
		okTimer.stop();
		ControlConsole.goBack();
	    }
	    catch( Exception ex ) {
		mediaFetcher.showText(TR.get("Unable to save backlight configuration:") + " " + ex);
	    }
	}
	
	if(source == okTimer) {
	    // Ticks 1 to 14 show 14 down to 1; the 15th tick, with timeLeft 0, reverts, 15 seconds
	    // after showPane.
	    if (timeLeft > 0) {
		timerLabel.setText(TR.get("Restoring in " + timeLeft + "..."));
		timeLeft--;
	    } else {
		okTimer.stop();
		// Label reset for the next showing.
		timerLabel.setText(TR.get("Restoring in 15..."));
		// The static flag is raised just for this call and lowered again, as in showPane.
		Backlight.useBacklightLevels = true;
		Backlight.setBacklightLevel(10);
		Backlight.useBacklightLevels = false;
		ControlConsole.goBack();
	    }
	}
    }

    
    @Override
    public void showPane(boolean forward) {
	Backlight.useBacklightLevels=true;
	Backlight.setBacklightLevel(6);
	Backlight.useBacklightLevels=false;
	ControlConsole.setCenter(this,null);
	timeLeft = 14;
	// Created once with this pane as listener and reused on later showings.
	if (okTimer == null) {
	    okTimer = new Timer(1000,this);
	}
	okTimer.start();
}

    @Override
    public void hidePane() {
    }
    
    @Override
    public JComponent getJComponent() {return this;}
    @Override
    public boolean switchTextLanguage() { return false; }
    
    @Override
    public void dispose() {
	System.out.println("FIXME: implement "+this.getClass()+".dispose()!");
    }
}
