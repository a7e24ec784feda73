/*
 * Modal dialog with one tab per Choice, each holding its own list and, when filtering is on, its
 * own filter field, plus Cancel and OK buttons. The constructor builds everything at once from the
 * given choices. getSelection or getSelections then sets the selection mode on every list and
 * blocks in setVisible until a button disposes the dialog. canceled is reset to true before
 * showing and cleared only by OK, and it picks between null and the result.
 */
package com.seltanex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Displays a dialog with multiple JLists under different tabs
 */
public class MultiListDialog<T> extends JDialog
{
	private static final long serialVersionUID = 1L;

	private JTextArea info;

	/**
	 * One model per tab, in tab order; filterModel edits them in place.
	 */
	private final ArrayList<DefaultListModel<T>> listModels = new ArrayList<>();
	private final ArrayList<JList<T>> list = new ArrayList<>();

	/**
	 * Holds only the last tab's field when filtering is on; each tab's listeners use their own
	 * local field.
	 */
	JTextField filterField;

	boolean doFilter = false;

	boolean canceled = true;

	private JButton okButton;

	private JTabbedPane tabs;

	/**
	 * Value last selected in any tab, null when a list's selection was just cleared.
	 */
	private T currentSelection;
	
	ArrayList<JList<T>> lists = new ArrayList<>();
	/**
	 * Remembered so getSelections reapplies the last mode set; getSelection resets it to single
	 * selection.
	 */
	private int selectionMode = ListSelectionModel.SINGLE_SELECTION;

	public MultiListDialog(String instructions, String okName, List<Choice<T>> choices,
			ListCellRenderer<T> renderer, Frame parent)
	{
		super(parent, true);
		createGUI(instructions, okName, choices, renderer);
	}
	
	public MultiListDialog(String instructions, String okName, List<Choice<T>> choices,
							ListCellRenderer<T> renderer, boolean filter, Frame parent)
	{
		super(parent, true);
		doFilter = filter;
		createGUI(instructions, okName, choices, renderer);
	}

	/**
	 * Only String elements are touched: non-matching ones are removed and matching ones missing
	 * from the model are appended at its end. The test is case-sensitive.
	 */
	public void filterModel(DefaultListModel<T> model, List<T> originalList,
	                        String filter)
	{
		for(T s : originalList)
		{
			if(s instanceof String && s.toString().contains(filter) == false)
			{
				if(model.contains(s))
					model.removeElement(s);
			} else if(s instanceof String && !model.contains(s))
			{
				model.addElement(s);
			}

		}
	}
	
	/**
	 * One tab: label becomes the tab title and choices the values listed under it.
	 */
	public static final class Choice<T>
	{
		public String label;
		public List<T> choices;
		
		public Choice(String name, List<T> c)
		{
			label = name;
			choices = c;
		}
	}

	private void createGUI(String instructions, String okName, List<Choice<T>> choices, 
			ListCellRenderer<T> renderer)
	{
		Box c = Box.createVerticalBox();
		setContentPane(c);

		info = new JTextArea();
		info.setEditable(false);
		info.setWrapStyleWord(true);
		// Instructions are set once here and the text area always stays visible.
		info.setText(instructions);
		c.add(info);

		tabs = new JTabbedPane();
		c.add(tabs);
		
		for(Choice<T> choice: choices)
		{
			Box pane = Box.createVerticalBox();
			tabs.add(pane, choice.label);
			
			DefaultListModel<T> listModel = new DefaultListModel<T>();
			for(T t: choice.choices)
				listModel.addElement(t);
			listModels.add(listModel);
			
			if(doFilter)
			{
				JTextField field = new JTextField();
				filterField = field;
				field.setText("Start typing to filter");
				field.getDocument().addDocumentListener(new DocumentListener() {
	
					@Override
					public void insertUpdate(DocumentEvent e)
					{
						filter();
					}
	
					@Override
					public void removeUpdate(DocumentEvent e)
					{
						filter();
					}
	
					@Override
					public void changedUpdate(DocumentEvent e)
					{
					}
	
					private void filter()
					{
						String filter = field.getText();
						// Each tab's filter works on its own model and Choice list, captured from
						// this loop iteration.
						filterModel(listModel, choice.choices, filter);
					}
	
				});
	
				field.addFocusListener(new FocusListener() {
	
					@Override
					public void focusLost(FocusEvent e)
					{
					}
	
					@Override
					public void focusGained(FocusEvent e)
					{
						if(field.getText().equals("Start typing to filter"))
						{
							field.setText("");
						}
					}
				});
	
				pane.add(field);
			}
	
			JList<T> list = new JList<T>(listModel);
			list.addListSelectionListener(ev -> {
				currentSelection = list.getSelectedValue();
				// OK follows the list that changed last; e.g. clearing one tab's selection
				// disables OK even while another tab still has one.
				okButton.setEnabled(list.getSelectedIndex() != -1);
			});
			if(renderer != null) list.setCellRenderer(renderer);
			lists.add(list);
			
			JScrollPane sp = new JScrollPane(list);
			sp.setPreferredSize(new Dimension(480, 640));
			pane.add(sp);
		}
		Box bar = Box.createHorizontalBox();
		c.add(bar);

		AbstractButton button = new JButton("Cancel");
		bar.add(button);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				canceled = true;
				MultiListDialog.this.dispose();
			}
		});
		bar.add(Box.createHorizontalGlue());
		// okName is used as given, with no fallback label.
		button = okButton = new JButton(okName);
		bar.add(button);
		button.setEnabled(false);
		button.addActionListener(e -> {
			canceled = false;
			MultiListDialog.this.dispose();
		});
	}

	public void setListSelectionMode(int mode)
	{
		selectionMode = mode;
		for(JList<T> list: lists)
			list.setSelectionMode(mode);
	}

	/**
	 * Returns the value last selected in any tab, or null on cancel.
	 */
	public T getSelection()
	{
		canceled = true;
		setListSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		pack();
		setVisible(true);

		if(canceled) return null;
		return currentSelection;
	}

	/**
	 * Returns the selected values of every tab in tab order, each list's in list order, or null on
	 * cancel; the tabs shown are those built by the constructor.
	 */
	public List<T> getSelections(String instructions, String okName, T choices[][],
	                             ListCellRenderer<T> renderer)
	{
		canceled = true;
		setListSelectionMode(selectionMode);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);

		if(canceled) return null;
		ArrayList<T> ret = new ArrayList<T>();
		for(JList<T> list: lists)
			ret.addAll(list.getSelectedValuesList());
		return ret;
	}

	public void setParentLocation(Component c)
	{
		setLocationRelativeTo(c);
	}

}
