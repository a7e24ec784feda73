package com.seltanex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
 * Lays out a page with a navigation bar: the component added with the constraint "buttons" gets
 * its preferred height across the bottom, the one added with "main" fills the space above it.
 */
public class NavbarLayout implements LayoutManager2
{
	private Component main;
	private Component buttons;

	@Override
	public void addLayoutComponent(Component comp, Object constraints)
	{
		if ("buttons".equals(constraints))
			buttons = comp;
		else
			main = comp;
	}

	@Override
	public void addLayoutComponent(String name, Component comp)
	{
		addLayoutComponent(comp, name);
	}

	@Override
	public void removeLayoutComponent(Component comp)
	{
		if (comp == main) main = null;
		if (comp == buttons) buttons = null;
	}

	private Dimension size(Container parent, boolean preferred)
	{
		int w = 0, h = 0;
		for (Component c : new Component[] { main, buttons }) {
			if (c == null || !c.isVisible()) continue;
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			w = Math.max(w, d.width);
			h += d.height;
		}
		Insets in = parent.getInsets();
		return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent)
	{
		return size(parent, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent)
	{
		return size(parent, false);
	}

	@Override
	public Dimension maximumLayoutSize(Container target)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public void layoutContainer(Container parent)
	{
		Insets in = parent.getInsets();
		int x = in.left;
		int y = in.top;
		int w = parent.getWidth() - in.left - in.right;
		int h = parent.getHeight() - in.top - in.bottom;
		int barHeight = 0;
		if (buttons != null && buttons.isVisible()) {
			barHeight = Math.min(h, buttons.getPreferredSize().height);
			buttons.setBounds(x, y + h - barHeight, w, barHeight);
		}
		if (main != null && main.isVisible())
			main.setBounds(x, y, w, h - barHeight);
	}

	@Override
	public float getLayoutAlignmentX(Container target)
	{
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target)
	{
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target) { }
}
