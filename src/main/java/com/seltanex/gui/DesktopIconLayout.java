package com.seltanex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays components out like icons on a desktop: left to right at their preferred sizes, starting a
 * new row when the next one does not fit the container's width, with the given gaps between icons
 * and between rows. The preferred height is that of the rows needed at the current width, so the
 * layout works inside a vertically scrolling pane.
 */
public class DesktopIconLayout implements LayoutManager
{
	private final int hgap;
	private final int vgap;

	public DesktopIconLayout(int hgap, int vgap)
	{
		this.hgap = hgap;
		this.vgap = vgap;
	}

	@Override
	public void addLayoutComponent(String name, Component comp)
	{
	}

	@Override
	public void removeLayoutComponent(Component comp)
	{
	}

	@Override
	public Dimension preferredLayoutSize(Container parent)
	{
		return arrange(parent, false);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent)
	{
		return arrange(parent, false);
	}

	@Override
	public void layoutContainer(Container parent)
	{
		arrange(parent, true);
	}

	/** Places (when place is set) the visible components and returns the size they take. */
	private Dimension arrange(Container parent, boolean place)
	{
		synchronized (parent.getTreeLock())
		{
			Insets in = parent.getInsets();
			int width = parent.getWidth();
			if (width <= 0 && parent.getParent() != null)
				width = parent.getParent().getWidth();
			int available = Math.max(1, width - in.left - in.right - 2 * hgap);

			int x = 0, y = vgap, rowHeight = 0, widest = 0;
			for (Component c : parent.getComponents())
			{
				if (!c.isVisible())
					continue;
				Dimension d = c.getPreferredSize();
				if (x > 0 && x + d.width > available)
				{
					y += rowHeight + vgap;
					x = 0;
					rowHeight = 0;
				}
				if (place)
					c.setBounds(in.left + hgap + x, in.top + y, d.width, d.height);
				x += d.width + hgap;
				widest = Math.max(widest, x);
				rowHeight = Math.max(rowHeight, d.height);
			}
			return new Dimension(in.left + in.right + hgap + widest, in.top + in.bottom + y + rowHeight + vgap);
		}
	}
}
