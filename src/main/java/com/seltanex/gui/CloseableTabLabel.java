package com.seltanex.gui;

import com.seltanex.commandcenter.CloseableControlCenterTab;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A tab header with the tab's title and a small close button. Closing a unit tab goes through the
 * tab's own close(), which disconnects it and removes it; any other tab is simply removed.
 */
public class CloseableTabLabel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public CloseableTabLabel(final JTabbedPane tabs, final Component tab)
	{
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		setOpaque(false);

		JLabel title = new JLabel()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public String getText()
			{
				// Follows the tab's title when the tab is renamed.
				int index = (tabs == null) ? -1 : tabs.indexOfComponent(tab);
				return (index >= 0) ? tabs.getTitleAt(index) : "";
			}
		};
		title.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
		add(title);

		JButton close = new JButton("\u00d7");
		close.setToolTipText(TR.get("Close this tab"));
		close.setMargin(new Insets(0, 2, 0, 2));
		close.setPreferredSize(new Dimension(17, 17));
		close.setFocusable(false);
		close.setBorderPainted(false);
		close.setContentAreaFilled(false);
		close.addActionListener(e -> {
			if (tab instanceof CloseableControlCenterTab)
				((CloseableControlCenterTab) tab).close();
			else
				tabs.remove(tab);
		});
		add(close);
	}
}
