/*
 * Builds a panel of per-line effect controls and moves values between them and a LineEffects
 * object. Each line gets a Flash check box and a row of seven mutually exclusive graphic radio
 * buttons. initialize stores the object, trims or grows the line panels to its lineCount, then
 * copies its flags and graphic ids into the controls. getLineEffects writes the controls back into
 * that same object and returns it. The lists panels, flashing and graphics stay index-aligned with
 * one entry per line, so initialize must run before getLineEffects.
 */
package com.seltanex.gui;

import com.seltanex.formats.LineEffects;
import com.seltanex.util.MediaFetcher;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

public final class LineEffectsEditor extends JPanel
		implements ActionListener
{
	LineEffects lineEffects;
	
	JPanel messageSection;

	JPanel pageSection;
	JPanel lineSection;
		JPanel flashingLine;
	
	JCheckBox beacons;
	JCheckBox flashPage;
	JSpinner pageFlashRate;
	
	MediaFetcher mediaFetcher;
	
	/**
	 * Parallel lists indexed by line number: createLineGUI appends one entry to each, and
	 * initialize removes from all three together.
	 */
	ArrayList<JPanel> panels = new ArrayList<JPanel>();
	ArrayList<JCheckBox> flashing = new ArrayList<JCheckBox>();
	ArrayList<JRadioButton[]> graphics = new ArrayList<JRadioButton[]>();

	public LineEffectsEditor(MediaFetcher m)
	{
		mediaFetcher = m;
		
		createGui();
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
	}
	
	public void initialize(LineEffects lineEffects)
	{
		this.lineEffects = lineEffects;
		int line_count = lineEffects.lineCount;
		// Detaches surplus line panels from lineSection first, while the lists still hold them.
		for(int i = line_count; i < panels.size(); ++i)
		{
			lineSection.remove(panels.get(i));
		}
		// Removes from the end so lower indexes stay valid; e.g. with 4 panels and lineCount 2,
		// index 3 goes, then index 2.
		for(int i = panels.size()-1; i >= line_count; --i)
		{
			panels.remove(i);
			flashing.remove(i);
			graphics.remove(i);
		}
		// Builds panels only for lines past those kept, with a spacing strut after each new panel
		// except the last line's.
		for(int i = panels.size(); i < line_count; ++i)
		{
			lineSection.add(createLineGUI(i));
			if (i < line_count-1) lineSection.add(Box.createVerticalStrut(16));
		}
		
		// graphics ids start at -1 (plain text), hence the offset into the buttons
		for(int i = 0; i < line_count; ++i)
		{
			flashing.get(i).setSelected(lineEffects.flashing[i]);
			// A graphics id outside -1..5 falls outside the seven-button array and throws
			// ArrayIndexOutOfBoundsException.
			graphics.get(i)[lineEffects.graphics[i]+1].setSelected(true);
		}
	}
	
	/**
	 * Builds one line's block: a label numbered from 1 with its Flash box, then the graphic
	 * buttons in one ButtonGroup. It also appends the section, check box and button array to the
	 * parallel lists, so callers must add returned panels to lineSection in line order.
	 */
	public JPanel createLineGUI(int line_number)
	{
		JPanel section = new JPanel();
		section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
		panels.add(section);
		
		JPanel line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
		section.add(line);
		line.add(new JLabel(TR.get("Line")+" "+(line_number+1)+". "));
		JCheckBox flash = new JCheckBox(TR.get("Flash"));
		flashing.add(flash);
		line.add(flash);
		line.add(Box.createHorizontalGlue());
		
		line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
		section.add(line);
		JRadioButton[] buttons = { new JRadioButton(TR.get("Text")), new JRadioButton(TR.get("<-")), new JRadioButton(TR.get("->")), new JRadioButton(TR.get("<-- <-")), new JRadioButton(TR.get("-> -->")), new JRadioButton(TR.get("<<<<")), new JRadioButton(TR.get(">>>>")) };
		ButtonGroup bg = new ButtonGroup();
		for(JRadioButton b : buttons)
		{
			bg.add(b);
			line.add(b);
			line.add(Box.createHorizontalStrut(12));
		}
		graphics.add(buttons);
		line.add(Box.createHorizontalGlue());
		
		return section;
	}

	private void createGui()
	{
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		
		lineSection = new JPanel();
		lineSection.setBorder(BorderFactory.createTitledBorder(TR.get("Line Effects")));
		lineSection.setLayout(new BoxLayout(lineSection, BoxLayout.Y_AXIS));
		add(lineSection);
		
		lineSection.setPreferredSize(new Dimension(2000, 2000));
	}
	
	public LineEffects getLineEffects()
	{
		int line_count = lineEffects.lineCount;
		for(int i = 0; i < line_count; ++i)
		{
			lineEffects.flashing[i] = flashing.get(i).isSelected();
			// Counts unselected buttons before the selected one, starting at -1 so the first
			// button yields -1; e.g. selecting the third button gives 1, and with none selected
			// all seven increments give 6.
			int gid = -1;
			for(JRadioButton b : graphics.get(i))
			{
				if(b.isSelected()) break;
				++gid;
			}
			lineEffects.graphics[i] = gid;
		}
		return lineEffects;
	}
}
