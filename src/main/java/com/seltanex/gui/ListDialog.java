/*
 * Modal dialog that shows an optional instruction text, an optionally filtered list of choices and
 * Cancel and OK buttons, and returns what the user picked. getSelection or getSelections fills the
 * list model from the given array and keeps that array as originalList for filtering. It then
 * blocks in setVisible until a button disposes the dialog. The canceled flag is reset to true
 * before showing and cleared only by OK, and it decides between null and the selection. The filter
 * box exists only when the constructor gets true, and it edits the model against originalList on
 * each text insert or removal.
 */
package com.seltanex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This is a simple dialog that combines an OK button, and an information
 * JTextArea with a JList Its really just a simple wrapper for what you would
 * normally have to do in order to create a JList based Dialog, and add on some
 * filtering functionality.
 */
public class ListDialog<T> extends JDialog
{
	private static final long serialVersionUID = 1L;

	private JTextArea info;

	private DefaultListModel<T> listModel;

	private JList<T> list;

	T[] originalList;

	JTextField filterField;

	/**
	 * Read by createGUI, so the filtering constructor sets it before building the controls.
	 */
	boolean doFilter = false;

	/**
	 * Stays true unless OK closes the dialog, so closing the window any other way counts as a
	 * cancel.
	 */
	boolean canceled = true;

	private JButton okButton;

	public ListDialog()
	{
		// A modal dialog makes setVisible(true) block the caller until the dialog is disposed.
		super((Frame) null, true);
		createGUI();
	}

	public ListDialog(boolean filter)
	{
		super((Frame) null, true);
		doFilter = filter;
		createGUI();
	}

	/**
	 * Only String elements are touched: those not containing the text are removed, and matching
	 * ones missing from the model are appended at its end. The match is case-sensitive; e.g.
	 * filter "ab" keeps "cab" and drops "AB".
	 */
	public void filterModel(DefaultListModel<String> model, String filter)
	{
		for(T s : originalList)
		{
			if(s instanceof String && s.toString().contains(filter) == false)
			{
				if(model.contains(s))
					model.removeElement(s);
			} else if(s instanceof String && !model.contains(s))
			{
				model.addElement(s.toString());
			}

		}
	}

	private void createGUI()
	{
		Box c = Box.createVerticalBox();
		setContentPane(c);

		info = new JTextArea();
		info.setEditable(false);
		info.setWrapStyleWord(true);
		// JDialog.add goes to the content pane, here the vertical box c.
		add(info);

		if(doFilter)
		{
			filterField = new JTextField();
			filterField.setText("Start typing to filter");
			filterField.getDocument().addDocumentListener(new DocumentListener() {

				@Override
				public void insertUpdate(DocumentEvent e) { filter(); }

				@Override
				public void removeUpdate(DocumentEvent e) { filter(); }

				@Override
				public void changedUpdate(DocumentEvent e)
				{
				}

				private void filter()
				{
					String filter = filterField.getText();
					// The raw cast lets the generic model reach a method typed for String models.
					filterModel((DefaultListModel) listModel, filter);
				}

			});

			filterField.addFocusListener(new FocusListener() {

				@Override
				public void focusLost(FocusEvent e)
				{
				}

				@Override
				public void focusGained(FocusEvent e)
				{
					// Only the placeholder is cleared, so typed text survives refocus; clearing it
					// fires removeUpdate, whose empty filter matches every String.
					if(filterField.getText().equals("Start typing to filter"))
					{
						filterField.setText("");
					}
				}
			});

			add(filterField);
		}

		listModel = new DefaultListModel<T>();
		list = new JList<T>(listModel);
		JScrollPane sp = new JScrollPane(list);
		sp.setPreferredSize(new Dimension(480, 640));
		c.add(sp);

		Box bar = Box.createHorizontalBox();
		c.add(bar);

		AbstractButton button = new JButton("Cancel");
		bar.add(button);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				canceled = true;
				ListDialog.this.dispose();
			}
		});
		bar.add(Box.createHorizontalGlue());
		button = okButton = new JButton("OK");
		bar.add(button);
		// OK starts disabled; the selection listener below enables it only while a row is
		// selected.
		button.setEnabled(false);
		button.addActionListener(e -> {
			canceled = false;
			ListDialog.this.dispose();
		});

		list.addListSelectionListener(e -> {
			okButton.setEnabled(list.getSelectedIndex() != -1);
		});
	}

	public void setListSelectionMode(int mode)
	{
		list.setSelectionMode(mode);
	}

	/**
	 * Blocks until the dialog closes and returns the selected value, or null on cancel. A null
	 * instructions hides the text area, and a null okName restores the "OK" label.
	 */
	public T getSelection(String instructions, String okName, T choices[],
	                       ListCellRenderer<T> renderer)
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

		originalList = choices;
		listModel.clear();
		for(T el : choices)
		{
			listModel.addElement(el);
		}
		
		// A null renderer keeps the one set by an earlier call on this dialog.
		if(renderer != null) list.setCellRenderer(renderer);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);

		if(canceled) return null;
		return list.getSelectedValue();
	}

	/**
	 * Same flow as getSelection but returns every selected value; more than one needs a multiple
	 * selection mode from setListSelectionMode. It does not re-center, so placement comes from
	 * setParentLocation or an earlier call.
	 */
	public List<T> getSelections(String instructions, String okName, T choices[],
	                              ListCellRenderer<T> renderer)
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

		originalList = choices;
		listModel.clear();
		for(T el : choices)
		{
			listModel.addElement(el);
		}
		
		if(renderer != null) list.setCellRenderer(renderer);

		pack();
		setVisible(true);

		if(canceled) return null;
		return list.getSelectedValuesList();
	}

	public void setParentLocation(Component c)
	{
		setLocationRelativeTo(c);
	}

}
