/*
 * Shows the supervisor menu: a 5 by 2 grid of ten buttons, each of which sends the console to a
 * fixed destination id through ControlConsole.go. The constructor keeps every button in a field,
 * and actionPerformed compares the event source with those fields by identity to choose the
 * destination.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class SupervisorMenuPane extends JPanel implements ControlPane, ActionListener {
    MediaFetcher mediaFetcher;
    JButton qp;
    JButton user;
    JButton date;
    JButton photocell;
    JButton libraries;
    JButton modem;
    JButton sign;
    JButton moduleType;
    JButton menu;
    JButton resetSettings;
    JButton logout;
    JButton ntcip;
    JButton dimensions;
    
    public SupervisorMenuPane(MediaFetcher mf) {
	mediaFetcher = mf;
	setOpaque(true);
	// Five rows by two columns fit the ten buttons, which fill the grid row by row in the order
	// they are added.
	setLayout(new GridLayout(5, 2));
	// Zero margins leave the most room for long translated labels.
	Insets insets = new Insets(0, 0, 0, 0);
	
	JButton button;
	
	// The chained assignment keeps each button in a field so actionPerformed can match the event
	// source against it.
	button = qp = new JButton(TR.get("Manage Quick Picks Users"));
	button.setMargin(insets);
	add(button); button.addActionListener(this);

	button = user = new JButton(TR.get("Manage General Users"));
	button.setMargin(insets);
	add(button); button.addActionListener(this);
	
	button = date = new JButton(TR.get("Set Date & Time"));
	button.setMargin(insets);
	add(button); button.addActionListener(this);

	button = photocell = new JButton(TR.get("Set Photocell Limits"));
	button.setMargin(insets);
	add(button); button.addActionListener(this);

	button = modem = new JButton(TR.get("Disable Automatic Log Out"));
	button.setMargin(insets);
	add(button); button.addActionListener(this);

	button = resetSettings = new JButton(TR.get("Reset Controller Settings"));
	button.setMargin(insets);
	add(button); button.addActionListener(this);

	button = ntcip = new JButton(TR.get("Manage NTCIP/UTMC Settings"));
	button.setMargin(insets);
	add(button); button.addActionListener(this);
	
	button = dimensions = new JButton(TR.get("Sign Panel Management"));
	button.setMargin(insets);
	add(button); button.addActionListener(this);

	button = menu = new JButton(TR.get("Main Menu"));
	button.setMargin(insets);
	add(button); button.addActionListener(this);
	
	button = logout = new JButton(TR.get("Log Out"));
	button.setMargin(insets);
	add(button); button.addActionListener(this);
    }
    
    /**
     * Something that has registered for action events has occurred.
     */
    @Override
    public void actionPerformed (ActionEvent ev) {
	// Each test is independent, but the buttons are distinct objects, so at most one branch runs
	// for a given event.
	Object source = ev.getSource();
	
	if (source == qp) {
	    ControlConsole.go(27);
	}
	
	if (source == user) {
	    ControlConsole.go(24);
	}
	
	if (source == date) {
	    ControlConsole.go(21);
	}
	
	if (source == photocell) {
	    ControlConsole.go(22);
	}
	
	if (source == libraries) {
	    mediaFetcher.showText(TR.get("Not Yet Implemented"));
	}

	if (source == modem) {
	    ControlConsole.go(35);
	}
	
	if (source == sign) {
	    ControlConsole.go(28);
	}
	
	if (source == resetSettings) {
	    ControlConsole.go(50);
	}
	
	if (source == moduleType) {
	    ControlConsole.go(48);
	}
	
	if (source == ntcip) {
	    ControlConsole.go(57);
	}
	
	if (source == dimensions) {
	    ControlConsole.go(58);
	}
	
	if (source == menu) {
	    ControlConsole.go(2);
	}

	if (source == logout) {
	    ControlConsole.go(0);
	}
    }

    @Override
    public void showPane (boolean forward) {
	ControlConsole.setCenter(this, null);
    }

    @Override
    public void hidePane () {
    }
    
    @Override
    public JComponent getJComponent() {
        return this;
    }

    @Override
    public boolean switchTextLanguage() {
        return false;
    }

	@Override
	public void dispose() {
		
	}
}
