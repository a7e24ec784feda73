package com.seltanex.gui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A list model that shows only the elements whose text contains what is typed in a search field.
 * While the field is empty and not focused it shows the instructions in grey. size, getElementAt
 * and add(index, ...) work on the shown elements; contains, removeElement, clear and toArray on all
 * of them.
 */
public class FilterListModel<E> extends AbstractListModel<E>
{
	private static final long serialVersionUID = 1L;

	private final List<E> all = new ArrayList<E>();
	private final List<E> shown = new ArrayList<E>();
	private final JTextField searchField;
	private final String instructions;
	private final boolean caseSensitive;
	private boolean showingInstructions = false;

	public FilterListModel(JTextField searchField, String instructions, boolean caseSensitive)
	{
		this.searchField = searchField;
		this.instructions = instructions;
		this.caseSensitive = caseSensitive;

		searchField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override public void insertUpdate(DocumentEvent e) { refilter(); }
			@Override public void removeUpdate(DocumentEvent e) { refilter(); }
			@Override public void changedUpdate(DocumentEvent e) { refilter(); }
		});
		searchField.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				if (showingInstructions)
				{
					showingInstructions = false;
					FilterListModel.this.searchField.setForeground(Color.BLACK);
					FilterListModel.this.searchField.setText("");
				}
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				showInstructionsIfEmpty();
			}
		});
		showInstructionsIfEmpty();
	}

	private void showInstructionsIfEmpty()
	{
		if (instructions != null && searchField.getText().isEmpty() && !searchField.hasFocus())
		{
			showingInstructions = true;
			searchField.setForeground(Color.GRAY);
			searchField.setText(instructions);
		}
	}

	/** The text to filter by; nothing while the instructions are shown. */
	private String filterText()
	{
		if (showingInstructions)
			return "";
		String text = searchField.getText().trim();
		return caseSensitive ? text : text.toLowerCase();
	}

	private boolean matches(E element, String filter)
	{
		if (filter.isEmpty())
			return true;
		String s = String.valueOf(element);
		return (caseSensitive ? s : s.toLowerCase()).contains(filter);
	}

	private void refilter()
	{
		String filter = filterText();
		int before = shown.size();
		shown.clear();
		for (E e : all)
			if (matches(e, filter))
				shown.add(e);
		if (before > 0)
			fireIntervalRemoved(this, 0, before - 1);
		if (!shown.isEmpty())
			fireIntervalAdded(this, 0, shown.size() - 1);
	}

	@Override
	public int getSize()
	{
		return shown.size();
	}

	@Override
	public E getElementAt(int index)
	{
		return shown.get(index);
	}

	public int size()
	{
		return shown.size();
	}

	public void addElement(E element)
	{
		all.add(element);
		if (matches(element, filterText()))
		{
			shown.add(element);
			fireIntervalAdded(this, shown.size() - 1, shown.size() - 1);
		}
	}

	/** Inserts before the element shown at index (at the end when index is the shown size). */
	public void add(int index, E element)
	{
		int allIndex = (index < shown.size()) ? all.indexOf(shown.get(index)) : all.size();
		all.add(allIndex, element);
		if (matches(element, filterText()))
		{
			shown.add(index, element);
			fireIntervalAdded(this, index, index);
		}
	}

	public boolean removeElement(Object element)
	{
		boolean removed = all.remove(element);
		int index = shown.indexOf(element);
		if (index >= 0)
		{
			shown.remove(index);
			fireIntervalRemoved(this, index, index);
		}
		return removed;
	}

	public boolean contains(Object element)
	{
		return all.contains(element);
	}

	public void clear()
	{
		int before = shown.size();
		all.clear();
		shown.clear();
		if (before > 0)
			fireIntervalRemoved(this, 0, before - 1);
	}

	/** Every element, shown or not. */
	public Object[] toArray()
	{
		return all.toArray();
	}
}
