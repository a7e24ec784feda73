package com.seltanex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Wraps a component (a page preview) so that it can be picked like a button. A click selects it
 * and sends "Clicked", then "Selected" if it was not selected yet; a double click sends
 * "Activated". The selected container is framed by a highlight border.
 */
public class SelectableJContainer extends JPanel
{
	private static final long serialVersionUID = 1L;
	private static final Border SELECTED_BORDER = BorderFactory.createLineBorder(new Color(0x3366cc), 3);
	private static final Border UNSELECTED_BORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);

	private final Component content;
	private boolean selected = false;
	private final ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

	public SelectableJContainer(Component content)
	{
		super(new BorderLayout());
		this.content = content;
		add(content, BorderLayout.CENTER);
		setBorder(UNSELECTED_BORDER);

		MouseAdapter clicks = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				fire("Clicked");
				if (!selected)
				{
					setSelected(true);
					fire("Selected");
				}
				if (e.getClickCount() >= 2)
					fire("Activated");
			}
		};
		addMouseListener(clicks);
		content.addMouseListener(clicks);
	}

	public Component getContent()
	{
		return content;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
		setBorder(selected ? SELECTED_BORDER : UNSELECTED_BORDER);
		repaint();
	}

	public void addActionListener(ActionListener l)
	{
		listeners.add(l);
	}

	public void removeActionListener(ActionListener l)
	{
		listeners.remove(l);
	}

	private void fire(String command)
	{
		ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		for (ActionListener l : new ArrayList<ActionListener>(listeners))
			l.actionPerformed(ev);
	}
}
