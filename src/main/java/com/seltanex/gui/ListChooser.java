package com.seltanex.gui;

import com.seltanex.util.ListRequester;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A dialog to choose a subset of items: the available ones on the left, the chosen ones on the
 * right, moved with the arrow buttons. It opens when created; OK hands the chosen items, in order,
 * to the requester, Cancel hands it null.
 */
public class ListChooser extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final DefaultListModel<Object> availableModel = new DefaultListModel<Object>();
	private final DefaultListModel<Object> chosenModel = new DefaultListModel<Object>();

	public ListChooser(Frame owner, Object[] available, Object[] chosen, final ListRequester requester)
	{
		super(owner, TR.get("Choose"), true);
		List<Object> chosenItems = Arrays.asList(chosen);
		for (Object o : available)
			if (!chosenItems.contains(o))
				availableModel.addElement(o);
		for (Object o : chosen)
			chosenModel.addElement(o);

		final JList<Object> availableList = new JList<Object>(availableModel);
		final JList<Object> chosenList = new JList<Object>(chosenModel);

		JPanel lists = new JPanel(new GridLayout(1, 2, 8, 0));
		lists.add(titled(availableList, TR.get("Available")));
		lists.add(titled(chosenList, TR.get("Chosen")));

		JPanel arrows = new JPanel();
		arrows.setLayout(new BoxLayout(arrows, BoxLayout.PAGE_AXIS));
		JButton add = new JButton("\u2192");
		JButton remove = new JButton("\u2190");
		add.addActionListener(e -> move(availableList, availableModel, chosenModel));
		remove.addActionListener(e -> move(chosenList, chosenModel, availableModel));
		arrows.add(Box.createVerticalGlue());
		arrows.add(add);
		arrows.add(Box.createVerticalStrut(8));
		arrows.add(remove);
		arrows.add(Box.createVerticalGlue());

		JPanel center = new JPanel(new BorderLayout(8, 0));
		center.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		center.add(lists, BorderLayout.CENTER);
		center.add(arrows, BorderLayout.EAST);
		getContentPane().add(center, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton cancel = new JButton(TR.get("Cancel"));
		JButton ok = new JButton(TR.get("OK"));
		cancel.addActionListener(e -> {
			dispose();
			requester.handleList(null);
		});
		ok.addActionListener(e -> {
			List<Object> result = new ArrayList<Object>();
			for (int i = 0; i < chosenModel.size(); i++)
				result.add(chosenModel.get(i));
			dispose();
			requester.handleList(result);
		});
		buttons.add(cancel);
		buttons.add(ok);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	private static JScrollPane titled(JList<Object> list, String title)
	{
		JScrollPane scroll = new JScrollPane(list);
		scroll.setBorder(BorderFactory.createTitledBorder(title));
		scroll.setPreferredSize(new Dimension(200, 240));
		return scroll;
	}

	private static void move(JList<Object> from, DefaultListModel<Object> fromModel, DefaultListModel<Object> toModel)
	{
		for (Object o : from.getSelectedValuesList())
		{
			fromModel.removeElement(o);
			toModel.addElement(o);
		}
	}
}
