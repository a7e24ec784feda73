package com.seltanex.gui;

import com.seltanex.formats.DataSource;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Lets the user pick one of the text data sources the sign offers (the data list of a
 * DataSourcesListModel), with the text to show when the source has no value ("alternate") and,
 * for sources that take one, an argument. Choosing hands a DataSource to the requester; Cancel
 * calls the cancel listener, if any. The buttons are shown only when asked for.
 */
public class DataSourceChooser
{
	private final MediaFetcher mediaFetcher;
	private final DataSourceRequester requester;
	private final JPanel panel = new JPanel(new BorderLayout(0, 8));
	private final JList<EventsPacket> list;
	private final JTextField altField = new JTextField();
	private final JTextField paramField = new JTextField();

	public DataSourceChooser(MediaFetcher mediaFetcher, DataSourcesListModel model, DataSourceRequester requester,
			DataSource initial, boolean showButtons, final ActionListener cancelListener)
	{
		this.mediaFetcher = mediaFetcher;
		this.requester = requester;

		list = new JList<EventsPacket>(model.dataListModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus)
			{
				Object shown = value;
				if (value instanceof EventsTextSourceInformationPacket)
				{
					EventsTextSourceInformationPacket p = (EventsTextSourceInformationPacket) value;
					shown = (p.getDescription() == null || p.getDescription().isEmpty()) ? p.getSourceID() : p.getDescription();
				}
				return super.getListCellRendererComponent(l, shown, index, selected, focus);
			}
		});
		list.addListSelectionListener(e -> updateParameterField());
		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		panel.add(new JScrollPane(list), BorderLayout.CENTER);

		JPanel fields = new JPanel(new GridLayout(2, 2, 8, 4));
		fields.add(new JLabel(TR.get("Text when unavailable:")));
		fields.add(altField);
		fields.add(new JLabel(TR.get("Argument:")));
		fields.add(paramField);
		if (mediaFetcher != null && mediaFetcher.useTooltips())
		{
			altField.setToolTipText(TR.get("Shown on the sign while the data source has no value."));
			paramField.setToolTipText(TR.get("Passed to data sources that take an argument, as name=value."));
		}

		JPanel south = new JPanel(new BorderLayout());
		south.add(fields, BorderLayout.CENTER);
		if (showButtons)
		{
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			JButton cancel = new JButton(TR.get("Cancel"));
			JButton choose = new JButton(TR.get("Choose"));
			cancel.addActionListener(e -> {
				if (cancelListener != null)
					cancelListener.actionPerformed(e);
			});
			choose.addActionListener(e -> choose());
			buttons.add(cancel);
			buttons.add(choose);
			south.add(buttons, BorderLayout.SOUTH);
		}
		panel.add(south, BorderLayout.SOUTH);

		if (initial != null)
		{
			EventsPacket p = model.dataListModel.getElement(initial.id);
			if (p != null)
				list.setSelectedValue(p, true);
			altField.setText(initial.alt == null ? "" : initial.alt);
			paramField.setText(initial.param == null ? "" : initial.param);
		}
		updateParameterField();
	}

	private void updateParameterField()
	{
		EventsPacket p = list.getSelectedValue();
		paramField.setEnabled(!(p instanceof EventsTextSourceInformationPacket) || ((EventsTextSourceInformationPacket) p).supportsArguments());
	}

	public JComponent getGuiComponent()
	{
		return panel;
	}

	/** Hands the selected source to the requester; tells the user when none is selected. */
	public void choose()
	{
		EventsPacket p = list.getSelectedValue();
		if (!(p instanceof EventsTextSourceInformationPacket))
		{
			if (mediaFetcher != null)
				mediaFetcher.showText(TR.get("Please choose a data source."));
			return;
		}
		EventsTextSourceInformationPacket source = (EventsTextSourceInformationPacket) p;
		String param = source.supportsArguments() ? paramField.getText().trim() : "";
		requester.handleDataSource(new DataSource(source.getSourceID(), altField.getText(), param, source.getMaxTextLength()));
	}
}
