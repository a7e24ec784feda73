/*
 * Draws a titled horizontal rule as a one-row GridBagLayout. The title sits in column 1, and
 * columns 0 and 2 hold empty labels whose 2-pixel black top matte borders form the lines. Equal
 * weightx and horizontal fill split the spare width evenly between the two lines.
 */
package com.seltanex.commandcenter;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class SeparatorTitled extends JPanel {
	
	JLabel myLabel;
	GridBagLayout layout;
	
	public SeparatorTitled(String label) {
		layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		
		c.gridy = 0;
		
		myLabel = new JLabel(label);
		// 8 pixels of padding on each side keep the title clear of the lines.
		myLabel.setBorder(BorderFactory.createEmptyBorder(0,8,0,8));
		setLayout(layout);
		c.gridx = 1;
		add(myLabel, c);
		
	    Border b1 = BorderFactory.createMatteBorder(2, 0, 0, 0, Color.BLACK);

	    JLabel sep1 = new JLabel();
	    sep1.setBorder(b1);
	    c.gridx = 0;
	    c.weightx = 1.0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    add(sep1, c);
	    
		Border b2 = BorderFactory.createMatteBorder(2, 0, 0, 0, Color.BLACK);
	    JLabel sep2 = new JLabel();
	    sep2.setBorder(b2);
	    c.gridx = 2;
	    c.weightx = 1.0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    add(sep2, c);
	}
}
