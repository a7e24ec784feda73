/*
 * Modal dialog that lists string choices as check boxes and returns the texts of those checked
 * when OK is pressed, or null on cancel. Each getSelection call rebuilds the boxes, checking those
 * found in the preselected set, then blocks in setVisible until a button disposes the dialog.
 * Every box rechecks all boxes on each action, so OK is enabled only while at least one is
 * checked.
 */
package com.seltanex.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This is a simple dialog that combines an OK button, an information
 * JTextArea and a list of check boxes to choose any number of entries from.
 */
public class ListSelectionDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private JTextArea info;
	
	private Box optionPane;
	
	/**
	 * One entry per check box in optionPane, in the same order; read back after the dialog closes.
	 */
	private final ArrayList<JCheckBox> options = new ArrayList<>();

	boolean canceled = true;

	private JButton okButton;

	public ListSelectionDialog()
	{
		super((Frame) null, true);
		createGUI();
	}

	private void createGUI()
	{
		Box c = Box.createVerticalBox();
		setContentPane(c);

		info = new JTextArea();
		info.setEditable(false);
		info.setWrapStyleWord(true);
		add(info);

		optionPane = Box.createVerticalBox();
		JScrollPane sp = new JScrollPane(optionPane);
		sp.setPreferredSize(new Dimension(340, 480));
		c.add(sp);

		Box bar = Box.createHorizontalBox();
		c.add(bar);

		AbstractButton button = new JButton("Cancel");
		bar.add(button);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				canceled = true;
				ListSelectionDialog.this.dispose();
			}
		});
		bar.add(Box.createHorizontalGlue());
		button = okButton = new JButton("OK");
		bar.add(button);
		button.setEnabled(false);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				canceled = false;
				ListSelectionDialog.this.dispose();
			}
		});
	}
	
	private void enableOkButtonIfAppropriate()
	{
		boolean enabled = false;
		// Any single checked box is enough to enable OK.
		for(JCheckBox b : options)
		{
			if(b.isSelected())
			{
				enabled = true;
			}
		}
		okButton.setEnabled(enabled);
	}

	public String[] getSelection(String instructions, String okName, String choices[])
	{
		canceled = true;
		if(instructions != null)
		{
			info.setText(instructions);
			info.setVisible(true);
		}
		else
			info.setVisible(false);
		if(okName == null)
			okButton.setText("OK");
		else
			okButton.setText(okName);

		// Drops boxes from the previous call so repeated calls on one dialog don't pile up
		// choices.
		optionPane.removeAll();
		options.clear();
		for(String choice: choices)
		{
			JCheckBox box = new JCheckBox(choice);
			// preselected is non-null only while the four-argument overload runs; otherwise every
			// box starts unchecked.
			box.setSelected(preselected != null && preselected.contains(choice));
			options.add(box);
			optionPane.add(box);
			box.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					enableOkButtonIfAppropriate();
				}
			});
		}

		// Runs once before showing so preselected boxes enable OK straight away.
		enableOkButtonIfAppropriate();
		pack();
		setLocationRelativeTo(null);
		setVisible(true);

		if(canceled) return null;
		ArrayList<String> chosen = new ArrayList<>();
		for(JCheckBox box: options)
		{
			if(box.isSelected())
				chosen.add(box.getText());
		}
		// The result keeps the order of choices, and duplicate choice strings give duplicate
		// entries.
		return chosen.toArray(new String[chosen.size()]);
	}

	/** Choices checked when the dialog opens (set only by the overload below). */
	private java.util.Set<String> preselected;

	/**
	 * Like {@link #getSelection(String, String, String[])}, with the choices in preselected
	 * already checked.
	 */
	public String[] getSelection(String instructions, String okName, String choices[], java.util.Set<String> preselected)
	{
		this.preselected = preselected;
		try
		{
			return getSelection(instructions, okName, choices);
		}
		finally
		{
			// finally resets the field even when the call throws, so a later three-argument call
			// does not reuse this set.
			this.preselected = null;
		}
	}
	

}
