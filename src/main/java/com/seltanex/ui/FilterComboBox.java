package com.seltanex.ui;

import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * An editable combo box for long lists of names: typing into it narrows the list to the entries
 * that contain the typed text (ignoring case). The selected item is always one of the entries.
 */
public class FilterComboBox extends JComboBox<String>
{
	private static final long serialVersionUID = 1L;

	private final List<String> entries;
	private boolean filtering;

	public FilterComboBox(Vector<String> entries)
	{
		super(new DefaultComboBoxModel<String>(new Vector<String>(entries)));
		this.entries = new Vector<String>(entries);
		setEditable(true);
		final JTextField editor = (JTextField) getEditor().getEditorComponent();
		editor.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) { filterLater(editor); }

			@Override
			public void removeUpdate(DocumentEvent e) { filterLater(editor); }

			@Override
			public void changedUpdate(DocumentEvent e) { }
		});
	}

	private void filterLater(JTextField editor)
	{
		if (filtering)
			return;
		SwingUtilities.invokeLater(() -> filter(editor.getText()));
	}

	private void filter(String text)
	{
		if (filtering)
			return;
		filtering = true;
		try {
			String needle = text == null ? "" : text.toLowerCase();
			DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) getModel();
			model.removeAllElements();
			for (String entry : entries) {
				if (entry.toLowerCase().contains(needle))
					model.addElement(entry);
			}
			((JTextField) getEditor().getEditorComponent()).setText(text);
			if (isShowing() && model.getSize() > 0)
				showPopup();
		} finally {
			filtering = false;
		}
	}

	/** The selected entry; typed text that is no entry counts as no selection. */
	@Override
	public Object getSelectedItem()
	{
		Object item = super.getSelectedItem();
		return entries.contains(item) ? item : null;
	}
}
